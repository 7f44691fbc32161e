package com.esri.arcgis.discovery.util;

public final class Args {
	private Args() {
	}

	/**
	 * Throws IllegalArgumentException when an element of args is null.
	 */
	public static void checkForNull(Object... args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				// The index is zero-based, so checkForNull(a, null) reports argument 1.
				throw new IllegalArgumentException("Argument " + i + " is null.");
			}
		}
	}
}
