package com.km.photolayers.cutpaste;

import java.io.Closeable;
import java.io.IOException;

public class Util {

	/** Closes the stream if there is one, ignoring a failure to close. */
	public static void closeSilently(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do: the data is already written or lost
		}
	}
}
