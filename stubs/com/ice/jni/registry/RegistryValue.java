// Stand-in for the Windows registry library (com.ice.jni.registry), which no package registry
// serves: see Registry.
package com.ice.jni.registry;

/**
 * A registry value: the bytes of its file.
 */
public class RegistryValue
{
	private final byte[] data;

	RegistryValue(byte[] data)
	{
		this.data = data;
	}

	/**
	 * @return The value's bytes.
	 */
	public byte[] getByteData()
	{
		return data;
	}
}
