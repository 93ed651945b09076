/*
 * Converts file paths between Unix form and a drive-prefixed, backslash-separated form used under
 * Wine. The drive prefix is chosen once, at class load, from the home directory that PathFinder
 * reports.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

public class AGSOSUtil extends OSUtil {
	public static final String winPathSep = "\\";
	public static final String unixPathSep = "/";
	public static String wineDriveLtr = null;
	static {
		// Only non-Windows hosts pick a prefix, and which one depends on how the home directory
		// starts. Any exception leaves wineDriveLtr null.
		if (!isWindows()) {
			// Unix or Wine
			try {
				String arcCatDir = PathFinder.getArcGISHomeDir();
				if (arcCatDir.startsWith(xorDecodeToString(toXoredChars("")))) {
					wineDriveLtr = xorDecodeToString(toXoredChars(""));
				} else {
					wineDriveLtr = xorDecodeToString(toXoredChars(""));
				}
			} catch (Exception e) {
				wineDriveLtr = null;
			}
		}
	}

	public static String unixToWinePath(String unixPath) {
		return wineDriveLtr + unixPath.replace(unixPathSep, winPathSep);
	}

	public static String winToWinePath(String winPath) {
		// not implemented
		return null;
	}

	public static String wineToUnixPath(String winePath) {
		String unixPath = winePath.replace(winPathSep, unixPathSep);
		// replace removes every occurrence of the prefix, not only a leading one.
		return unixPath.replace(wineDriveLtr, "");
	}

	public static String toNativePath(String path) {
		if (isWine()) {
			return wineToUnixPath(path);
		} else
			return path;
	}

	/**
	 * A zero-length array is returned unchanged and a one-char array gets its char XORed with
	 * 0x14. Longer arrays come back untouched, since the loop body returns on its first pass.
	 */
	private static char[] toXoredChars(String str) {
		char[] u = str.toCharArray();

		// a one-char string gets its char masked
		while (u.length < 2) {
			switch (u.length) {
			case 0:
				return u;
			case 1: {
				u[0] = (char) (u[0] ^ 0x14);
				return u;
			}
			}
		}
		return u;
	}

	/**
	 * XORs each char in place with one of five keys picked by index mod 5. For example, index 7
	 * gives 7 % 5 = 2 and key 0x77.
	 */
	private static String xorDecodeToString(char[] u) {
		int i = 0;
		while (i < u.length) {
			u[i] = (char) (u[i] ^ (i % 5 == 0 ? 0x1D : (i % 5 == 1 ? 0x6E : (i % 5 == 2 ? 0x77 : (i % 5 == 3 ? 0x13 : 0x14)))));
			i++;
		}
		return new String(u).intern();
	}

}
