package com.pelviza.serial.ports;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends Plugin
{
	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "com.pelviza.serial.ports";

	// The shared instance
	private static Activator plugin;

	/**
	 * Starts the plug-in and keeps it as the shared instance.
	 * 
	 * @param context The bundle context of the plug-in.
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		plugin = this;
	}

	/**
	 * Clears the shared instance and stops the plug-in.
	 * 
	 * @param context The bundle context of the plug-in.
	 */
	@Override
	public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 *
	 * @return The shared instance, or null when the plug-in is not started.
	 */
	public static Activator getDefault()
	{
		return plugin;
	}
}
