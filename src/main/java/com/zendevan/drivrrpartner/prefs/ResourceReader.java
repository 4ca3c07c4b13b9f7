/*
 * Reads a raw resource by id into a single String through the platform's default charset.
 */
package com.zendevan.drivrrpartner.prefs;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceReader {
	public static String readRawResource(Context ctx, int resourceId)
			throws IOException {
		InputStream inputStream = ctx.getResources().openRawResource(
				resourceId);

		BufferedReader r = new BufferedReader(
				new InputStreamReader(inputStream));
		StringBuffer total = new StringBuffer();
		String line;
		// readLine strips line terminators and the lines are appended with nothing between them,
		// so a resource holding "a", newline, "b" yields "ab".
		while ((line = r.readLine()) != null) {
			total.append(line);
		}
		// Closing the reader also closes the underlying resource stream.
		r.close();

		return total.toString();
	}
}
