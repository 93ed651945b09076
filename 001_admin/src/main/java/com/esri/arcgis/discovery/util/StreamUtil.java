package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers. Streams passed in are not closed.
 */
public class StreamUtil {

	/** A stream over the UTF-8 bytes of the text. */
	public static InputStream convertToStream(String text) {
		// The text must not be null.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Reads the stream to its end. */
	public static byte[] readBytesFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// Holds the whole stream in memory.
		return out.toByteArray();
	}

	/** Reads the stream to its end as UTF-8 text. */
	public static String readStringFromStream(InputStream in) throws IOException {
		return new String(readBytesFromStream(in), StandardCharsets.UTF_8);
	}

	public static void writeBytesToStream(byte[] data, OutputStream out) throws IOException {
		out.write(data);
		// Flushes so the bytes leave any buffered stream before return; the stream stays open.
		out.flush();
	}

	/** Copies the input to the output, flushing after every chunk. */
	public static void writeToStreamNoBuffer(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			// Flushing every chunk of up to 8 KB lets the reader see data as it arrives instead of
			// when a buffer fills.
			out.flush();
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
