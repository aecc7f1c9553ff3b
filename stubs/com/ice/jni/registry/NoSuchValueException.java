// Stand-in for the Windows registry library (com.ice.jni.registry), which no package registry
// serves: see Registry.
package com.ice.jni.registry;

/**
 * Thrown when a value does not exist in a key.
 */
public class NoSuchValueException extends RegistryException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message The value that does not exist.
	 */
	public NoSuchValueException(String message)
	{
		super(message);
	}
}
