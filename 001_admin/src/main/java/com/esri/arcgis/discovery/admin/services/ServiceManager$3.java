package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

final class ServiceManager$3 implements FileFilter {
	@Override
	public boolean accept(File file) {
		if (file.getName().lastIndexOf(suffix) > 0) {
			return true;
		} else {
			return false;
		}
	}

	private static final String suffix;
	// XOR-decoded with a repeating five-value key
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] = (char) (chars[i] ^ 75);
				break;

			case 1:
				chars[i] = (char) (chars[i] ^ 31);
				break;

			case 2:
				chars[i] = (char) (chars[i] ^ 70);
				break;

			case 3:
				chars[i] = (char) (chars[i] ^ 23);
				break;

			default:
				chars[i] = (char) (chars[i] ^ 64);
				break;
			}
		}
		suffix = new String(chars).intern();
	}
}
