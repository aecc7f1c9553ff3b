/*
 * Boots an OSGi framework found through ServiceLoader, installs each bundle jar on the class path
 * except the framework's own, then installs the plug-in from target/classes and starts it. It
 * checks that the plug-in becomes ACTIVE with its shared instance set. Then, with os.name set to a
 * Windows value, it checks that COMPorts.getPorts returns an empty list and that the framework log
 * records the failed library load. The os.name property is restored and the framework stopped even
 * when an assertion fails.
 */
package com.pelviza.serial.ports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the plug-in in Equinox with the Eclipse runtime's bundles from the class path.
 */
public class ActivatorTest
{
	@Test
	public void startsInEquinoxAndLogsMissingLibrary() throws Exception
	{
		File log = new File("target/osgi-test.log");
		// Deleting the old log keeps the final contains check from matching text left by an
		// earlier run.
		log.delete();
		// Exporting gnu.io through the system bundle lets the plug-in's import of that package
		// wire to the copy on the class path.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				"org.osgi.framework.storage", "target/osgi-storage",
				"org.osgi.framework.storage.clean", "onFirstInit",
				"org.osgi.framework.system.packages.extra", "gnu.io",
				"osgi.logfile", log.getAbsolutePath()));
		framework.start();
		String osName = System.getProperty("os.name");
		try
		{
			for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
			{
				if (path.endsWith(".jar") && !path.contains("org.eclipse.osgi-"))
				{
					try (JarFile jar = new JarFile(path))
					{
						// Only jars whose manifest names a Bundle-SymbolicName are bundles; plain
						// libraries are skipped.
						if (jar.getManifest() != null
								&& jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null)
						{
							framework.getBundleContext().installBundle(new File(path).toURI().toString());
						}
					}
				}
			}
			Bundle bundle = framework.getBundleContext().installBundle(
					"reference:" + new File("target/classes").toURI());
			bundle.start();
			assertEquals(Bundle.ACTIVE, bundle.getState());
			// The class must be loaded through the bundle, because the test's own Activator is a
			// different class whose shared instance is never set.
			assertNotNull(bundle.loadClass(Activator.class.getName()).getMethod("getDefault").invoke(null));

			System.setProperty("os.name", "Windows 10");
			Object ports = bundle.loadClass(COMPorts.class.getName()).getMethod("getPorts").invoke(null);
			assertEquals(List.of(), ports);
			assertTrue(Files.readString(log.toPath()).contains("Cannot load COMPorts library."));
		}
		finally
		{
			System.setProperty("os.name", osName);
			framework.stop();
			// Waits at most 10000 ms.
			framework.waitForStop(10000);
		}
	}
}
