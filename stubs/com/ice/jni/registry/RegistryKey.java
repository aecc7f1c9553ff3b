// Stand-in for the Windows registry library (com.ice.jni.registry), which no package registry
// serves: see Registry.
package com.ice.jni.registry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A registry key: a folder whose sub-folders are its subkeys and whose files are its values.
 */
public class RegistryKey
{
	private final File folder;

	RegistryKey(File folder)
	{
		this.folder = folder;
	}

	/**
	 * @param name Path of the subkey, its parts separated by backslashes.
	 * @return The subkey.
	 * @throws NoSuchKeyException When the subkey does not exist.
	 * @throws RegistryException Never here; declared as the library does.
	 */
	public RegistryKey openSubKey(String name) throws NoSuchKeyException, RegistryException
	{
		File subFolder = new File(folder, name.replace('\\', File.separatorChar));
		if (!subFolder.isDirectory())
		{
			throw new NoSuchKeyException(name);
		}
		return new RegistryKey(subFolder);
	}

	/**
	 * @return The number of subkeys.
	 * @throws RegistryException When the key can not be listed.
	 */
	public int getNumberSubkeys() throws RegistryException
	{
		return subkeys().length;
	}

	/**
	 * @param index Index of the subkey, in name order.
	 * @return The name of the subkey.
	 * @throws RegistryException When there is no such subkey.
	 */
	public String regEnumKey(int index) throws RegistryException
	{
		String[] names = subkeys();
		if (index < 0 || index >= names.length)
		{
			throw new RegistryException("No subkey " + index);
		}
		return names[index];
	}

	/**
	 * @param name Name of the value.
	 * @return The value.
	 * @throws NoSuchValueException When the value does not exist.
	 * @throws RegistryException When the value can not be read.
	 */
	public RegistryValue getValue(String name) throws NoSuchValueException, RegistryException
	{
		File file = new File(folder, name);
		if (!file.isFile())
		{
			throw new NoSuchValueException(name);
		}
		try
		{
			return new RegistryValue(Files.readAllBytes(file.toPath()));
		}
		catch (IOException e)
		{
			throw new RegistryException(e.toString());
		}
	}

	private String[] subkeys() throws RegistryException
	{
		String[] names = folder.list((dir, name) -> new File(dir, name).isDirectory());
		if (names == null)
		{
			throw new RegistryException(folder.getPath());
		}
		Arrays.sort(names);
		return names;
	}
}
