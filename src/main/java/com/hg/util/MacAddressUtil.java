/*
 * Finds the local machine's hardware address as an uppercase string. It first asks the network
 * interface bound to the local host address and, if that throws, reads the text output of ipconfig
 * /all on Windows or ifconfig elsewhere. Each command helper runs the process, collects its output
 * with StreamUtil.readBytes, scans the lines for a known label, then closes the reader and
 * destroys the process in finally. The eth0 helper falls back to ifconfig -a when it found
 * nothing. Failures are logged or swallowed and give an empty string.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class MacAddressUtil {
	private static String getOsName() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	/**
	 * ifconfig eth0
	 * @return MAC Address
	 */
	private static String getMacFromIfconfigEth0() {
		String macAddress = "";
		String line = null;
		BufferedReader br = null;
		InputStreamReader reader = null;
		InputStream csvStream = null;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("ifconfig eth0");
			csvStream = p.getInputStream();
			byte[] stb = StreamUtil.readBytes(csvStream);
			br = new BufferedReader(StreamUtil.openReader(new ByteArrayInputStream(stb)));
			while ((line = br.readLine()) != null) {
				// n + 4 skips exactly the four-character label, while the hwaddr branch below also
				// skips one separator character after its label.
				int n = line.toLowerCase().indexOf("硬件地址");
				if (n != -1) {
					macAddress = line.substring(n + 4).trim();
					break;
				}
				n = line.toLowerCase().indexOf("hwaddr");
				if (n != -1) {
					macAddress = line.substring(n + "hwaddr".length() + 1).trim();
					break;
				}
				n = line.toLowerCase().indexOf("ether ");
				if (n != -1) {
					int start = n + "ether ".length();
					// The 18 characters after "ether " cover a 17-character colon-separated
					// address plus one separator, which trim removes, and the strict < needs at
					// least one more character beyond them. The scan stops at the first "ether "
					// line even when that line is too short, which leaves the result empty and
					// triggers the ifconfig -a fallback.
					if (start + 18 < line.length()) {
						macAddress = line.substring(start, start + 18).trim();
					}
					break;
				}
			}
			if (macAddress.length() == 0) {
				macAddress = getMacFromIfconfigAll();
			}
		}
		catch (IOException e) {
			HgLogger.error(e);
		}
		finally {
			try {
				if (br != null) {
					br.close();
				}
			}
			catch (IOException e) {
			}
			reader = null;
			csvStream = null;
			br = null;
			line = null;
			if (p != null) {
				p.destroy();
			}
		}
		return macAddress;
	}

	/**
	 * ifconfig -a
	 * @return MAC Address
	 */
	private static String getMacFromIfconfigAll() {
		String macAddress = "";
		String line = null;
		BufferedReader br = null;
		InputStreamReader reader = null;
		InputStream csvStream = null;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("ifconfig -a");
			csvStream = p.getInputStream();
			byte[] stb = StreamUtil.readBytes(csvStream);
			br = new BufferedReader(StreamUtil.openReader(new ByteArrayInputStream(stb)));
			while ((line = br.readLine()) != null) {
				int n = line.toLowerCase().indexOf("ether ");
				if (n != -1) {
					int start = n + "ether ".length();
					// Only the "ether " label is recognised here, and a line too short to hold an
					// address does not end the scan; the first line long enough is returned.
					if (start + 18 < line.length()) {
						return line.substring(start, start + 18).trim();
					}
				}
			}
		}
		catch (IOException e) {
			HgLogger.error(e);
		}
		finally {
			try {
				if (br != null) {
					br.close();
				}
			}
			catch (IOException e) {
			}
			reader = null;
			csvStream = null;
			br = null;
			line = null;
			if (p != null) {
				p.destroy();
			}
		}
		return macAddress;
	}

	/**
	 * ipconfig /all
	 * @return MAC Address
	 */
	private static String getMacFromIpconfig() {
		String macAddress = "";
		String line = null;
		BufferedReader br = null;
		InputStreamReader reader = null;
		InputStream csvStream = null;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("ipconfig /all");
			csvStream = p.getInputStream();
			byte[] stb = StreamUtil.readBytes(csvStream);
			br = new BufferedReader(StreamUtil.openReader(new ByteArrayInputStream(stb)));
			while ((line = br.readLine()) != null) {
				String ll = line.toLowerCase();
				if (ll.indexOf("physical address") != -1) {
					// The value is whatever follows the first colon on the first line that carries
					// either label. A matching line without a colon still ends the scan, leaving
					// an empty result.
					int n = line.indexOf(":");
					if (n != -1) {
						macAddress = line.substring(n + 1).trim();
					}
					break;
				}
				if (ll.indexOf("物理地址") != -1) {
					int n = line.indexOf(":");
					if (n != -1) {
						macAddress = line.substring(n + 1).trim();
					}
					break;
				}
			}
		}
		catch (Throwable e) {
			HgLogger.error(e);
		}
		finally {
			try {
				if (br != null) {
					br.close();
				}
			}
			catch (IOException e) {
			}
			reader = null;
			csvStream = null;
			br = null;
			line = null;
			if (p != null) {
				p.destroy();
			}
		}
		return macAddress;
	}

	/**
	 * @return MAC address
	 */
	public static String getMacAddress() {
		String mac = "";
		try {
			// Any throwable here, including a null byte array reaching the loop, moves control to
			// the catch and its command-line fallback.
			byte[] hwAddressBytes = (byte[]) ClsUtil.invoke(NetworkInterface.getByInetAddress(InetAddress.getLocalHost()),
				"getHardwareAddress", new Object[] {});
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < hwAddressBytes.length; i++) {
				// Each byte is masked to 0–255 and written as two lowercase hex digits joined by
				// '-', so 0x0A, 0xFF gives "0a-ff", which the return turns into "0A-FF".
				String str = Integer.toHexString(hwAddressBytes[i] & 0xFF);
				if (i > 0) {
					sb.append("-");
				}
				sb.append(str.length() == 1 ? new StringBuffer().append(0).append(str).toString() : str);
			}
			mac = sb.toString();
		}
		catch (Throwable e) {
			try {
				if (getOsName().startsWith("windows")) {
					mac = getMacFromIpconfig();
				}
				else {
					mac = getMacFromIfconfigEth0();
				}
			}
			catch (Throwable e1) {
			}
		}
		return (mac != null) ? mac.toUpperCase() : "";
	}
}
