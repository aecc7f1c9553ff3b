// Stand-in for the Windows registry library (com.ice.jni.registry), which no package registry
// serves. It reads HKEY_LOCAL_MACHINE from the folder that the system property
// "com.ice.jni.registry.hklm" names: each key a sub-folder, each value a file holding its bytes.
package com.ice.jni.registry;

import java.io.File;

/**
 * The root keys of the registry.
 */
public class Registry
{
	/**
	 * HKEY_LOCAL_MACHINE, read from the folder named by the property "com.ice.jni.registry.hklm";
	 * without it no key exists.
	 */
	public static final RegistryKey HKEY_LOCAL_MACHINE = new RegistryKey(null)
	{
		@Override
		public RegistryKey openSubKey(String name) throws NoSuchKeyException, RegistryException
		{
			String root = System.getProperty("com.ice.jni.registry.hklm");
			if (root == null)
			{
				throw new NoSuchKeyException(name);
			}
			return new RegistryKey(new File(root)).openSubKey(name);
		}
	};
}
