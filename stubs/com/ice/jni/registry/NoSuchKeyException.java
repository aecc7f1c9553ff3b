// Stand-in for the Windows registry library (com.ice.jni.registry), which no package registry
// serves: see Registry.
package com.ice.jni.registry;

/**
 * Thrown when a key does not exist.
 */
public class NoSuchKeyException extends RegistryException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message The key that does not exist.
	 */
	public NoSuchKeyException(String message)
	{
		super(message);
	}
}
