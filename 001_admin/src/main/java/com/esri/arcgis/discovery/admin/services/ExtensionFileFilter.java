package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter implementation that accepts the files of an extension's
 * resources directory by their name prefix and suffix.
 * @see java.io.FilenameFilter
 */
class ExtensionFileFilter implements FilenameFilter {

    private static final String[] fileNameStrings;

    /* Decodes the obfuscated lookup strings */
    static {
        String[] encoded = { "", "" };
        fileNameStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 6;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 107;
                        break;
                    case 3:
                        key = 104;
                        break;
                    default:
                        key = 58;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            fileNameStrings[i] = new String(chars).intern();
        }
    }

    final ExtensionManager manager;

    ExtensionFileFilter(ExtensionManager em) {
        manager = em;
    }

    /**
     * Accept method checks if a specified filename is valid. See the FilenameFilter interface implementation.
     * @param file is the directory of the file.
     * @param filename is the file name to verify.
     * @return true if the file name has the expected prefix and suffix.
     */
     @Override
     public boolean accept(File file, String filename) {
         if (filename.startsWith(fileNameStrings[1]) && filename.endsWith(fileNameStrings[0])) return true;
         return false;
     }
}
