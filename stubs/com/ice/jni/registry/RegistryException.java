// Stand-in for the Windows registry library (com.ice.jni.registry), which no package registry
// serves: see Registry.
package com.ice.jni.registry;

/**
 * Thrown when the registry can not be read.
 */
public class RegistryException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message What could not be read.
	 */
	public RegistryException(String message)
	{
		super(message);
	}
}
