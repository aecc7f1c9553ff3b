package com.pelviza.serial.ports;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class COMPorts 
{
	private static boolean libraryLoaded = false; 
	// Load the comports Library
	static 
	{
		// The native library is loaded only on Windows. Elsewhere libraryLoaded stays false and
		// getPorts returns an empty list.
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) 
		{
			try 
			{
				System.loadLibrary("comports");
				libraryLoaded = true;
			}
			catch(UnsatisfiedLinkError e)
			{
				// A load failure is logged, not thrown, so the class still initialises and callers
				// just get no native ports.
				libraryLoaded = false;
				Activator.getDefault().getLog()
				.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
						IStatus.ERROR, "Error occurred in the com.pelviza.serial.ports plug-in. \n" +
									"Cannot load COMPorts library.", e));
			}
		}
	}
	
	// Native method to check if exist a port with the given name.
	private native boolean getPorts(String portName);
	/**
	 * COMPorts class constructor.
	 * <p>
	 * Constructor is private to protect the class from being
	 * instantiated from other classes.
	 * </p>
	 */
	private COMPorts ()
	{
		
	}
	
	/**
	 * This method returns an array of existing COM ports in the
	 * system, as a list of strings with the form "COMx", were x is
	 * an integer number from 1 to 256. 
	 * <p>
	 * The list is only filled when running on Windows and the native
	 * comports library was loaded; otherwise it is empty.
	 * </p>
	 * @return ArrayList with all the existing ports in the system.
	 */
	public static ArrayList<String> getPorts()
	{
		String rawPortStr;
		// Each call fills and returns a list of its own, so an earlier result stays as it was.
		ArrayList<String> portList = new ArrayList<String>();
		// Check if it is running only on windows
		if ( (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) && (libraryLoaded == true) )
		{
			COMPorts ports = new COMPorts ();
			for (int i = 1; i<= 256; ++i)
			{
				// The Java literal gives the Win32 device path, e.g. \\.\COM12 for i = 12; only
				// the plain name "COM12" is added.
				rawPortStr = "\\\\.\\COM" + i;
				if (ports.getPorts(rawPortStr))
				{
					portList.add("COM"+i);
				}
			}
			return portList;
		}
		else
		{
			return portList;
		}
		
	}
}
