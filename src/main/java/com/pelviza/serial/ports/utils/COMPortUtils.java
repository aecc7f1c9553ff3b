package com.pelviza.serial.ports.utils;

import com.pelviza.serial.ports.COMPorts;
import com.pelviza.serial.ports.SerialConnectionParams;
import com.ice.jni.registry.NoSuchKeyException;
import com.ice.jni.registry.NoSuchValueException;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;

import gnu.io.CommPortIdentifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to control COM port information.
 * <p>
 * This class includes methods to handle COM port and connection information,
 * both for UART and USB ports.
 * </p>
 * <p>
 * System COM port names are obtained through CommPortIdentifier, completed
 * with the ports found by the native COMPorts library on Windows.
 * </p>
 * <p>
 * USB port names are located on Windows by reading the device classes in the
 * Windows Registry through a JNI registry library, and on Linux and Mac OS by
 * matching the device names in the /dev/ folder.
 * <p>
 * The serial connection parameters are stored on a hash map that is a static
 * variable, to be shared by all the points of the project that use the class.
 * This is to persist a user defined setting on a specific serial port.
 * </p>
 */
public class COMPortUtils 
{
	/**
	 * Registry path under HKEY_LOCAL_MACHINE whose subkeys getUSBPortsList scans for the provider
	 * values below; used only on non-Linux, non-Mac systems.
	 */
	public static final String KEY_LOCATION = "SYSTEM\\CurrentControlSet\\Control\\Class\\{4D36E96D-E325-11CE-BFC1-08002BE10318}";
	public static final String PROVIDER_VALUE_NAME = "ProviderName";
	public static final String ATTACHED_VALUE_NAME = "AttachedTo";
	
	public static final String WAVECOM_PROVIDER_VALUE = "WAVECOM";
	public static final String SIERRA_PROVIDER_VALUE = "Sierra Wireless";
	public static final String DIGI_PROVIDER_VALUE = "Digi International";
	
	public static final String MAC_DEV_DIR = "/dev/";
	public static final String LINUX_DEV_DIR = "/dev/";
	/**
	 * Matches names such as tty.usbmodemfa131: the fixed prefix, one lowercase letter, then
	 * exactly three digits.
	 */
	public static final String MAC_X3_PORT_PATTERN = "tty.usbmodemf[a-z][0-9]{3}";
	/**
	 * Single digit only: ttyACM0 to ttyACM9 match, ttyACM10 does not.
	 */
	public static final String LINUX_X3_PORT_PATTERN = "ttyACM[0-9]";
	
	/**
	 * Appended by getPortsListWithSuffix, e.g. "COM3 <USB>".
	 */
	public static final String USB_SUFFIX = " <USB>";
	public static final String UART_SUFFIX = " <UART>";
	public static final String PORTS_SEPARATOR = "**";
	
	/**
	 * This one instance is stored for every port that has no params yet, so changing its fields
	 * changes them for all those ports.
	 */
	public static final SerialConnectionParams USB_SERIAL_PARAMS = new SerialConnectionParams(115200, 8, 1, 0);
	
	private static final  SerialConnectionParams UART_115200 = new SerialConnectionParams(115200, 8, 1, 0);
	private static final  SerialConnectionParams UART_230400 = new SerialConnectionParams(230400, 8, 1, 0);
	private static final  SerialConnectionParams UART_460800 = new SerialConnectionParams(460800, 8, 1, 0);
	/**
	 * Handed out as-is by getDefaultConnectionParamsList, ordered by rising baud rate.
	 */
	private final static ArrayList<SerialConnectionParams> DEFAULT_CONN_LIST; 
	static
	{
	  DEFAULT_CONN_LIST = new ArrayList<SerialConnectionParams>();
	  DEFAULT_CONN_LIST.add(UART_115200);
	  DEFAULT_CONN_LIST.add(UART_230400);
	  DEFAULT_CONN_LIST.add(UART_460800);
	}
	
	/**
	 * Shared by every user of the class for the life of the JVM; keys are port names exactly as
	 * given.
	 */
	private static HashMap<String, SerialConnectionParams> serialConnectionParamsTable;
	static
	{
		serialConnectionParamsTable = new HashMap<String, SerialConnectionParams>();
	}
	
	/**
	 * This method is used to add a port name to the java environment property
	 * 'gnu.io.rxtx.SerialPorts'. 
	 * <p>
	 * The new port name needs to be reflected in this property to warn the 
	 * RXTX library that must check for the existence of a port with the given name.
	 * </p>
	 * @param name Name of the port that will be added to the system environment property.
	 */
	public static void addPort(String name)
	{
		// path.separator is ";" on Windows and ":" elsewhere; the same value later splits the
		// existing list.
		String sep = System.getProperty("path.separator", ":");
		String names = System.getProperty("gnu.io.rxtx.SerialPorts");
		
		// The first time, the property is seeded with the currently enumerated serial ports so
		// they stay listed with the new one, e.g. COM1, COM2 plus COM7 gives "COM1;COM2;COM7".
		if (names == null)
		{
			// no ports already set. add list of local ports
			StringBuffer buffer = new StringBuffer();
			boolean sepNeeded = false;
			
			Enumeration<CommPortIdentifier> portIdEnum = CommPortIdentifier.getPortIdentifiers();
			
			while (portIdEnum.hasMoreElements()) 
			{
				CommPortIdentifier identifier = portIdEnum.nextElement();
				if (identifier.getPortType() == CommPortIdentifier.PORT_SERIAL) 
				{
					if (sepNeeded) 
					{
						buffer.append(sep);
					} 
					else 
					{
						sepNeeded = true;
					}
					buffer.append(identifier.getName());
				}
			}
			// A separator is added only if at least one port was listed, so an empty enumeration
			// yields just the name.
			if (sepNeeded) 
			{
				buffer.append(sep);
			}
			buffer.append(name);
			System.setProperty("gnu.io.rxtx.SerialPorts", buffer.toString());
		}
		else 
		{
			// add to existing list
			if (Arrays.asList(names.split(sep)).contains(name)) 
			{
				return;
			}
			System.setProperty("gnu.io.rxtx.SerialPorts", names + sep + name);
		}

		CommPortIdentifier.getPortIdentifiers(); // Reset list of ports
	}
	
	/**
	 * This method returns an array of existing USB COM ports in the system or
	 * <code>null</code> if there is no USB COM port available.
	 * 
	 * @return Array of available USB ports in the system. 
	 * 		   null if there is no USB port available.
	 * 		   
	 * @see	COMPortUtils#getPorts()
	 */
	public static String[] getUSBPorts()
	{
		// Get the usb ports.
		ArrayList<String> comList = COMPortUtils.getUSBPortsList();
		
		// Check it ports size; a list that could not be read gives null too.
		if (comList == null || comList.size() == 0)
			return null;
		
		return comList.toArray(new String[comList.size()]);
	}
	
	/**
	 * This method returns an array of USB COM ports in the system as a list.
	 * <p>
	 * On Linux and Mac OS this method looks for the device names in the /dev/
	 * folder that match the USB port pattern. On Windows it gets the list of 
	 * USB ports names through looking at the devices on Windows device manager. 
	 * </p>
	 * <p>
	 * The way we identify the USB ports is opening a location on windows
	 * registry like follows:
	 * </p>
	 * <p>HKEY_LOCAL_MACHINE\system\CurrentControlSet\Control\Class\{4D36E96D-E325-11CE-BFC1-08002BE10318}</p>
	 * <p>
	 * Once we are there, we take all keys and go through each value checking the "ProviderName"
	 * value trying to match the names "WAVECOM", "Sierra Wireless" and "Digi International". 
	 * </p>
	 * <p>
	 * When we find a match, then we get the "AttachedTo" value from the registry, which is 
	 * in fact the USB COM port name. 
	 * </p>
	 * 
	 * @return A list with all the USB ports on the system.
	 * 		   Return null if the device folder or the registry key can not be read.
	 */
	public static ArrayList<String> getUSBPortsList()
	{
		ArrayList<String> comList = new ArrayList<String>();
		// Check if it is running on Linux
		if (System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1)
		{
			File devFolder = new File(LINUX_DEV_DIR);
			// A missing /dev gives null, not an empty list.
			if (devFolder.exists())
			{
				String[] children = devFolder.list();
				for (int i=0; i< children.length; ++i)
				{
					Pattern pattern = Pattern.compile(LINUX_X3_PORT_PATTERN);
					Matcher matcher = pattern.matcher(children[i]);
					if (matcher.matches())
					{
						// Entries carry the full path, e.g. /dev/ttyACM0, unlike the bare COMx
						// names on Windows.
						comList.add(LINUX_DEV_DIR +  children[i]);
					}
				}
				return comList;
			}
			else
			{
				return null;
			}
			
		}
		else
		{
			// Check if it is running on MAC
			if (System.getProperty("os.name").toUpperCase().indexOf("MAC OS") != -1)
			{
				File devFolder = new File(MAC_DEV_DIR);
				if (devFolder.exists())
				{
					String[] children = devFolder.list();
					for (int i=0; i< children.length; ++i)
					{
						Pattern pattern = Pattern.compile(MAC_X3_PORT_PATTERN);
						Matcher matcher = pattern.matcher(children[i]);
						if (matcher.matches())
						{
							comList.add(MAC_DEV_DIR +  children[i]);
						}
					}
					return comList;
				}
				else
				{
					return null;
				}
				
			}
			else
			{
				// Do something on Windows based on the registry
				try {
					// Failing to open the class key itself returns null; a failure on one subkey
					// or value only skips that subkey.
					RegistryKey classKey = Registry.HKEY_LOCAL_MACHINE.openSubKey(KEY_LOCATION);
					for(int i = 0; i < classKey.getNumberSubkeys(); i++)
					{
						try {
							RegistryKey subKey = classKey.openSubKey(classKey.regEnumKey(i));
							try {
								// Bytes are decoded with the platform charset; trim drops spaces
								// and control characters such as a trailing NUL before the exact,
								// case-sensitive comparison.
								String provider = new String(subKey.getValue(PROVIDER_VALUE_NAME).getByteData());
								if (provider.trim().equals(WAVECOM_PROVIDER_VALUE)
										|| provider.trim().equals(SIERRA_PROVIDER_VALUE)
										|| provider.trim().equals(DIGI_PROVIDER_VALUE))
								{
									String comPort = new String(subKey.getValue(ATTACHED_VALUE_NAME).getByteData()).trim();
									// Several subkeys may name the same port; it is kept once.
									if (!comList.contains(comPort))
									{
										comList.add(comPort);
									}
								}
							}
							catch (NoSuchValueException e)
							{
								continue;
							}
						} catch (NoSuchKeyException e) {
							continue;
						}
						 catch (RegistryException e) {
							continue;
						}
					}
					return comList;
				} catch (NoSuchKeyException e) {
					return null;
				} catch (RegistryException e) {
					return null;
				}
			}
		}
	}
	
	/**
	 * This method returns an array of UART COM ports in the system as a list.
	 * <p>
	 * It uses the CommPortIdentifier to get the ports, then it removes all
	 * the USB port names (get from getUSBPortList method) from the list.
	 * </p>
	 * <p>
	 * This method also adds the serial ports found in Windows by trying to
	 * open the string "\\\\.\\COMx" in Windows native code, which may not be
	 * returned by the RXTX java library.
	 * </p>
	 * 
	 * @return A sorted list with all the UART ports on the system.
	 * @see CommPortIdentifier
	 */
	public static ArrayList<String> getUARTPortsList()
	{
		String strName ;
		int nPortType;
		ArrayList<String> comList = new ArrayList<String>();
		// USB names are filtered out of both sources below, so a port is never listed as both UART
		// and USB. A USB list that could not be read filters nothing.
		ArrayList<String> usbComList = getUSBPortsList();
		if (usbComList == null)
		{
			usbComList = new ArrayList<String>();
		}
		
		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> portIdEnum = CommPortIdentifier.getPortIdentifiers();
		
		while (portIdEnum.hasMoreElements())
		{
			CommPortIdentifier  jIdentifier =  portIdEnum.nextElement();
			 strName        = jIdentifier.getName();
			 nPortType      = jIdentifier.getPortType();
			// Add a serial com that is neither a USB Serial com nor something like LPT1
			if (nPortType == CommPortIdentifier.PORT_SERIAL)
			{
				if (!usbComList.contains(strName))
				{
					comList.add(strName);
				}
			}
		}
		
		// Now add the ports found by the native Windows library
		ArrayList<String> comports = COMPorts.getPorts();
		for (int i=0; i< comports.size(); ++i)
		{
			// Check if the port is already on the list
			if (!(comList.contains(comports.get(i))))
			{
				if (!usbComList.contains(comports.get(i)))
				{
					comList.add(comports.get(i));
					
				}
			}
		}
		// Natural String order, so "COM10" sorts before "COM2".
		Collections.sort(comList);
		return comList;
	}
	
	/**
	 * This method returns an array of existing COM ports in the system or
	 * null if there is no port available.
	 * 
	 * @return An array with all the ports on the system.
	 */
	public static String [] getCOMPorts()
	{
		// Get the UART ports
		ArrayList<String> comList = COMPortUtils.getUARTPortsList();
				
		// Check it ports size.
		if (comList.size() == 0)
		{
			// An empty list becomes null, never a zero-length array.
			return null;
		}
		else
		{
			return comList.toArray(new String[comList.size()]);
		}
	}

			
	/**
	 * This method receives a string with name of the port to test and 
	 * returns if the port is in the USB list.
	 * 
	 * @param port Name of the port to check.
	 * @return <code>true</code> if the port is a USB port, 
	 * 		   <code>false</code> otherwise.
	 * 		   
	 * @see COMPortUtils#getUSBPorts()
	 */
	public static boolean isUSBPort(String port)
	{
		int i;
		String tempPort;
		
		if (port == null)
		{
			return false;
		}
		
		if (port.length() == 0)
		{
			return false;
		}
		
		// Every call rescans devices or the registry. The match is exact and case-sensitive, so on
		// Linux and Mac OS the full /dev/ path is needed.
		ArrayList<String> usbComList = COMPortUtils.getUSBPortsList();
		
		if (usbComList == null)
		{
			return false;
		}
		
		if (usbComList.size() == 0)
		{
			return false;
		}
		for (i=0; i<usbComList.size(); ++i)
		{
			tempPort = usbComList.get(i);
			if (port.equals(tempPort) )
			{
				return true;
			}
		}
	
		return false;
	}
	
	/**
	 * This method receives a string with name of the port to test and 
	 * returns if the port is in the UART list.
	 * 
	 * @param port Name of the port to check.
	 * @return <code>true</code> if the port is a UART port, 
	 * 		   <code>false</code> otherwise.
	 * 		   
	 * @see COMPortUtils#getUARTPortsList()
	 */
	public static boolean isUARTPort(String port)
	{
		int i;
		String tempPort;
		
		if (port == null || port.length() == 0)
		{
			return false;
		}
		
		// Rescans on every call; only ports outside the USB list can match.
		ArrayList<String> uartComList = COMPortUtils.getUARTPortsList();
		
		if (uartComList == null || uartComList.size() == 0)
		{
			return false;
		}
		for (i=0; i<uartComList.size(); ++i)
		{
			tempPort = uartComList.get(i);
			if (port.equals(tempPort) )
			{
				return true;
			}
		}
	
		return false;
	}
	
	/**
	 * This method returns an array with all the existent ports on the system, 
	 * including UART and USB ports by calling getPortsList.
	 * 
	 * @return An array with all the ports on the system. ie: new String[] { "COM1", "COM2", ... }
	 *         null if there is no port available.
	 * @see COMPortUtils#getPortsList()
	 */
	public static String [] getPorts()
	{
		// Get all the ports
		ArrayList<String> comList = COMPortUtils.getPortsList();
			
		// Check it ports size.
		if (comList.size() == 0)
		{
			// An empty list becomes null, never a zero-length array.
			return null;
		}
		else
		{
			return comList.toArray(new String[comList.size()]);
		}
	}
	
	/**
	 * This method returns an ArrayList with all the existent ports on the system, 
	 * including UART and USB ports by calling getUARTPortsList and getUSBPortsList methods.
	 * 
	 * @return A sorted ArrayList with all the ports on the system. ie "COM1", "COM2", ... etc
	 * @see COMPortUtils#getUARTPortsList()
	 * @see COMPortUtils#getUSBPortsList()
	 */
	public static ArrayList<String> getPortsList()
	{
		ArrayList<String> comList = getUARTPortsList();
		ArrayList<String> usbPortList = getUSBPortsList();
		// No duplicates arise here, because getUARTPortsList already drops names that are in the
		// USB list. A USB list that could not be read adds nothing.
		if (usbPortList != null)
		{
			comList.addAll(usbPortList);
		}
		// Sort the list before returning it.
		Collections.sort(comList);
		return comList;
	}
	
	/**
	 * This method returns an ArrayList with all the existent ports on the system, 
	 * including UART and USB ports by calling getUARTPortsList and getUSBPortsList methods.
	 * 
	 * @return An ArrayList with all the ports on the system.
	 *         The UART ports returned include a " <UART>" string at the
	 *         end of the COM port name and the USB ports include a " <USB>" 
	 *         suffix too. 
	 * @example <b>"COM1 <UART>", "COM3 <USB>", ... etc</b>
	 * @see COMPortUtils#getUARTPortsList()
	 * @see COMPortUtils#getUSBPortsList()
	 */
	public static ArrayList<String> getPortsListWithSuffix()
	{
		ArrayList<String> portList = new ArrayList<String>();
		// Get the UART ports
		ArrayList<String> uartList = getUARTPortsList();

		for(String port: uartList)
		{
			portList.add(port + UART_SUFFIX);
		}
		
		// Get the USB ports
		ArrayList<String> x3List = getUSBPortsList();
		if (x3List != null)
		{
			for(String port: x3List)
			{
				portList.add(port + USB_SUFFIX);
			}
		}
		
		// Alphabetically sort
		Collections.sort(portList);
		
		return portList;
	}
	
	/**
	 * This method gets the serial connection params bound to the given port.
	 * If the port has no params yet, the default USB serial params are stored
	 * for it in the hash table and returned.
	 * 
	 * @param port Name of the port to get the connection params.
	 * @return The {@code SerialConnectionParams} object for the given {@code port}.
	 */
	public static SerialConnectionParams getConnectionParams(String port)
	{
		
		// HashMap accepts a null port as key; it gets params like any other name.
		SerialConnectionParams connection = serialConnectionParamsTable.get(port); 
		
		if (connection == null)
		{
			// The default is stored, not just returned, so later calls for this port get the same
			// object until setConnectionParams replaces it.
			connection = USB_SERIAL_PARAMS;
			setConnectionParams(port, connection);

			return connection;
		}
		else
		{
			return connection;
		}
	}
		
	/**
	 * This method sets the connection params into the hash table, binded to
	 * the port that is the key of the table.
	 * 
	 * @param port Name of the port which associated connection params
	 * 				   must be set.
	 * @param params Connection parameters to store.
	 */
	public static void setConnectionParams(String port, SerialConnectionParams params)
	{

		if (serialConnectionParamsTable.get(port) != null)
		{
			serialConnectionParamsTable.remove(port);
		}
		
		// put replaces any earlier entry; params is kept by reference.
		serialConnectionParamsTable.put(port, params);
	}
	
	/**
	 * Returns the {@code ArrayList} of default {@code SerialConnectionParams}.
	 *
	 *
	 * @return The default {@code ArrayList} of {@code SerialConnectionParams}.
	 */
	public static ArrayList<SerialConnectionParams> getDefaultConnectionParamsList() {
		// This is the internal list itself, so adding or removing entries changes the defaults for
		// every caller.
		return DEFAULT_CONN_LIST;
	}
}
