package com.esri.arcgis.discovery.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a comma-separated file line by line. Fields may be enclosed in double quotes ("" is a quote).
 */
public class CSVUtil {

	private BufferedReader reader;

	public void parse(String path) throws IOException {
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
	}

	/** The fields of the next non-empty line, or null at the end of the file. */
	public String[] getNextTokens() throws IOException {
		// parse must be called first, otherwise reader is null. Blank and whitespace-only lines
		// are skipped.
		String line;
		do {
			line = reader.readLine();
			if (line == null) {
				return null;
			}
		} while (line.trim().isEmpty());

		List<String> tokens = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				// Inside quotes, "" is one literal quote; the index moves past the second quote. A
				// single quote ends the quoted part.
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				// Fields are trimmed even when quoted. For example, a, "b,""c""" ,d gives [a]
				// [b,"c"] [d].
				tokens.add(field.toString().trim());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		// The last field is always added, so a trailing comma gives a final empty field. An
		// unclosed quote runs to the end of the line, because quoted fields cannot span lines.
		tokens.add(field.toString().trim());
		return tokens.toArray(new String[0]);
	}

	public void close() throws IOException {
		if (reader != null) {
			reader.close();
			reader = null;
		}
	}
}
