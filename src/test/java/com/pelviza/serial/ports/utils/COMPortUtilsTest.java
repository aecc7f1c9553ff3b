/*
 * Tests COMPortUtils against two real pseudo-terminals that one socat process links at fixed
 * device paths; the process is started before all tests and destroyed after them. Operating-system
 * branches are reached by swapping os.name around a single call through on. The Windows lookup is
 * driven by a folder tree that the registry classes read from the property
 * com.ice.jni.registry.hklm. Tests that set that property or gnu.io.rxtx.SerialPorts reset it in
 * finally, so later tests see the machine's own ports.
 */
package com.pelviza.serial.ports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.serial.ports.COMPorts;
import com.pelviza.serial.ports.SerialConnectionParams;

/**
 * Jobs of COMPortUtils, with socat pseudo-terminals linked at /dev/ttyS8 (UART) and /dev/ttyACM8 (USB).
 */
public class COMPortUtilsTest
{
	private static final String UART = "/dev/ttyS8";
	private static final String USB = "/dev/ttyACM8";
	/**
	 * HKEY_LOCAL_MACHINE is read from the folder this property names; while it is unset, no key
	 * exists.
	 */
	private static final String REGISTRY = "com.ice.jni.registry.hklm";
	private static Process socat;

	@BeforeAll
	public static void startDevices() throws Exception
	{
		// Each pty option makes one end of a linked pair, with link= putting a symlink at the
		// fixed path; raw and echo=0 stop the terminal from echoing or translating bytes.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + UART, "pty,raw,echo=0,link=" + USB)
				.inheritIO().start();
		// Polls at most 50 times at 100 ms, about five seconds, then carries on, so links that
		// never appear fail the assertions rather than hang.
		for (int i = 0; i < 50 && !(new File(UART).exists() && new File(USB).exists()); i++)
		{
			Thread.sleep(100);
		}
	}

	@AfterAll
	public static void stopDevices() throws Exception
	{
		socat.destroy();
		socat.waitFor();
	}

	/**
	 * Changes os.name only for the one call; finally puts the old value back even if the call
	 * throws.
	 */
	private static <T> T on(String osName, Supplier<T> call)
	{
		String saved = System.getProperty("os.name");
		System.setProperty("os.name", osName);
		try
		{
			return call.get();
		}
		finally
		{
			System.setProperty("os.name", saved);
		}
	}

	private static void assertSorted(List<String> list)
	{
		List<String> sorted = new ArrayList<String>(list);
		// Sorting with a null comparator uses natural String order, so the assertion passes only
		// if the list is already in ascending order.
		sorted.sort(null);
		assertEquals(sorted, list);
	}

	@Test
	public void listsUSBPorts() throws Exception
	{
		ArrayList<String> usb = COMPortUtils.getUSBPortsList();
		assertTrue(usb.contains(USB));
		assertFalse(usb.contains(UART));
		assertTrue(Arrays.asList(COMPortUtils.getUSBPorts()).contains(USB));

		// A symlink with a macOS USB modem name that points at the USB pty; finally deletes it.
		Path mac = Path.of("/dev/tty.usbmodemfa131");
		Files.createSymbolicLink(mac, Path.of(USB));
		try
		{
			assertTrue(on("Mac OS X", COMPortUtils::getUSBPortsList).contains(mac.toString()));
		}
		finally
		{
			Files.delete(mac);
		}
	}

	@Test
	public void listsUSBPortsFromWindowsRegistry(@TempDir Path hklm) throws Exception
	{
		// Backslashes become folder separators, the same replacement that RegistryKey.openSubKey
		// makes.
		Path classKey = hklm.resolve(COMPortUtils.KEY_LOCATION.replace('\\', '/'));
		// Subkeys 0000 to 0005: the first holds NUL-terminated strings, 0000 and 0003 both name
		// COM3, 0004 has another provider, and 0005 has no provider value. The expected list holds
		// COM3 only once and nothing from 0004 or 0005.
		String[][] subkeys = { { "WAVECOM\0", "COM3\0" }, { "Sierra Wireless", "COM4" },
				{ "Digi International", "COM5" }, { "WAVECOM", "COM3" }, { "Other", "COM6" }, { null, "COM7" } };
		for (int i = 0; i < subkeys.length; i++)
		{
			Path key = Files.createDirectories(classKey.resolve("000" + i));
			if (subkeys[i][0] != null)
			{
				// With no provider file, getValue throws NoSuchValueException.
				Files.writeString(key.resolve(COMPortUtils.PROVIDER_VALUE_NAME), subkeys[i][0]);
			}
			Files.writeString(key.resolve(COMPortUtils.ATTACHED_VALUE_NAME), subkeys[i][1]);
		}
		// Loads COMPorts under the real os.name: outside OSGi no Activator logs a failed load.
		COMPorts.getPorts();
		// toRealPath follows the symlink to the actual pseudo-terminal path.
		String pts = Path.of(UART).toRealPath().toString();
		try
		{
			System.setProperty(REGISTRY, hklm.toString());
			assertEquals(List.of("COM3", "COM4", "COM5"), on("Windows 10", COMPortUtils::getUSBPortsList));
			// Moving the root one folder down leaves the class key path unresolvable, and both USB
			// getters then return null.
			System.setProperty(REGISTRY, hklm.resolve("SYSTEM").toString());
			assertNull(on("Windows 10", COMPortUtils::getUSBPortsList));
			assertNull(on("Windows 10", COMPortUtils::getUSBPorts));
			// With the port list set and the USB lookup returning null, the combined list holds
			// only this port, tagged <UART> in the suffixed form.
			System.setProperty("gnu.io.rxtx.SerialPorts", pts);
			assertEquals(List.of(pts), on("Windows 10", COMPortUtils::getUARTPortsList));
			assertEquals(List.of(pts), on("Windows 10", COMPortUtils::getPortsList));
			assertEquals(List.of(pts + " <UART>"), on("Windows 10", COMPortUtils::getPortsListWithSuffix));
		}
		finally
		{
			System.clearProperty(REGISTRY);
			System.clearProperty("gnu.io.rxtx.SerialPorts");
		}
	}

	@Test
	public void listsUARTPorts()
	{
		ArrayList<String> uart = COMPortUtils.getUARTPortsList();
		assertTrue(uart.contains(UART));
		assertFalse(uart.contains(USB));
		assertSorted(uart);
		assertTrue(Arrays.asList(COMPortUtils.getCOMPorts()).contains(UART));
	}

	@Test
	public void listsAllPorts()
	{
		ArrayList<String> all = COMPortUtils.getPortsList();
		assertTrue(all.containsAll(List.of(UART, USB)));
		assertSorted(all);
		assertTrue(Arrays.asList(COMPortUtils.getPorts()).containsAll(List.of(UART, USB)));
		assertTrue(COMPortUtils.getPortsListWithSuffix().containsAll(List.of(UART + " <UART>", USB + " <USB>")));
	}

	@Test
	public void tellsPortKind()
	{
		assertTrue(COMPortUtils.isUSBPort(USB));
		assertFalse(COMPortUtils.isUSBPort(UART));
		assertFalse(COMPortUtils.isUSBPort(null));
		assertFalse(COMPortUtils.isUSBPort(""));
		assertTrue(COMPortUtils.isUARTPort(UART));
		assertFalse(COMPortUtils.isUARTPort(USB));
		assertFalse(COMPortUtils.isUARTPort(null));
		assertFalse(COMPortUtils.isUARTPort(""));
	}

	@Test
	public void addsPortToRXTX() throws Exception
	{
		String pts = Path.of(UART).toRealPath().toString();
		String saved = System.getProperty("gnu.io.rxtx.SerialPorts");
		// Clearing the property makes before reflect the scan without an explicit port list.
		System.clearProperty("gnu.io.rxtx.SerialPorts");
		try
		{
			ArrayList<String> before = COMPortUtils.getUARTPortsList();
			assertFalse(before.contains(pts));
			COMPortUtils.addPort(pts);
			ArrayList<String> after = COMPortUtils.getUARTPortsList();
			assertTrue(after.containsAll(before));
			assertTrue(after.contains(pts));
			String names = System.getProperty("gnu.io.rxtx.SerialPorts");
			COMPortUtils.addPort(pts);
			// A second addPort of the same name leaves the property unchanged, so names are not
			// repeated.
			assertEquals(names, System.getProperty("gnu.io.rxtx.SerialPorts"));
		}
		finally
		{
			if (saved == null)
			{
				System.clearProperty("gnu.io.rxtx.SerialPorts");
			}
			else
			{
				System.setProperty("gnu.io.rxtx.SerialPorts", saved);
			}
		}
	}

	@Test
	public void keepsSettingsPerPort()
	{
		// A port with no stored setting gets the USB_SERIAL_PARAMS instance itself.
		assertSame(COMPortUtils.USB_SERIAL_PARAMS, COMPortUtils.getConnectionParams("COM42"));
		SerialConnectionParams params = new SerialConnectionParams(9600, 7, 2, 1);
		COMPortUtils.setConnectionParams("COM42", params);
		assertSame(params, COMPortUtils.getConnectionParams("COM42"));
		// Each setting prints as its four numbers joined by commas, here three baud rates with
		// 8,1,0.
		assertEquals("[115200,8,1,0, 230400,8,1,0, 460800,8,1,0]",
				COMPortUtils.getDefaultConnectionParamsList().toString());

		assertEquals(new SerialConnectionParams(9600, 7, 2, 1), params);
		// Equal settings must also hash alike for the set lookup to succeed.
		assertTrue(new HashSet<SerialConnectionParams>(List.of(params)).contains(new SerialConnectionParams(9600, 7, 2, 1)));
		// The stored COM42 setting is this same object, so the change also alters what
		// getConnectionParams returns for that port.
		params.setParams(9600, 7, 2, 0);
		assertNotEquals(new SerialConnectionParams(9600, 7, 2, 1), params);
		assertNotEquals(params, "9600,7,2,0");
		assertEquals("9600,7,2,0", params.toString());
	}
}
