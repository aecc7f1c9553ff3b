import com.pelviza.serial.ports.utils.COMPortUtils;

import java.util.Arrays;

/**
 * Example of the plug-in's port utilities: lists the ports, then registers and describes each
 * port name given as an argument.
 */
public class PortsExample
{
	/**
	 * @param args Port names to register and describe, such as /dev/ttyS7.
	 */
	public static void main(String[] args)
	{
		System.out.println("Ports: " + COMPortUtils.getPortsListWithSuffix());
		System.out.println("USB ports: " + Arrays.toString(COMPortUtils.getUSBPorts()));
		System.out.println("UART ports: " + Arrays.toString(COMPortUtils.getCOMPorts()));
		for (String port : args)
		{
			COMPortUtils.addPort(port);
			System.out.println(port + ": UART " + COMPortUtils.isUARTPort(port)
					+ ", USB " + COMPortUtils.isUSBPort(port)
					+ ", settings " + COMPortUtils.getConnectionParams(port));
		}
		System.out.println("Default settings: " + COMPortUtils.getDefaultConnectionParamsList());
	}
}
