package com.zendelia.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Loader for AdView resources.
 */
public final class ResourceLoader {

    /** Private constructor */
    private ResourceLoader(){}
    
	/**
	 * Reads a file from the jar as a string.
	 * @param filename Name of the file to read.
	 * @return As a string, or null if the file was empty.
	 * @throws IllegalArgumentException If the file was not found in the jar.
	 */
	public static String loadPlainTextResource(String filename) {
		if (filename == null || filename.length() <= 0) {
			throw new IllegalArgumentException("No filename specified");
		}
		// The name is resolved from the classpath root, with no leading slash.
		InputStream in = ResourceLoader.class.getClassLoader().getResourceAsStream(filename);
		if (in == null) {
			throw new IllegalArgumentException("File with filename " + filename + " could not be found.");
		} else {
			// "\\A" matches only at the start of input, so the single token is the whole file,
			// decoded with the platform default charset. An empty file has no token and gives
			// null.
			Scanner s = new Scanner(in).useDelimiter("\\A");
			try {
				return s.hasNext() ? s.next() : null;
			} finally {
				s.close();
			}
		}
	}
	
	/**
	 * Reads a bitmap file from the jar.
	 * @param filename Name of the file to read.
	 * @return Bitmap, or null if it could not be decoded.
	 * @throws IllegalArgumentException If no filename was given.
	 */
	public static Bitmap loadBitmap(String filename) {
		if (filename == null || filename.length() <= 0) {
			throw new IllegalArgumentException("No filename specified");
		}
		InputStream in = ResourceLoader.class.getClassLoader().getResourceAsStream(filename);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// the bitmap is decoded already
			}
		}
		return bitmap;
	}

}
