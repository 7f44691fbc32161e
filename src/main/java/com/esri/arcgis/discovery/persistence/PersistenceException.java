/*
 * Checked failure of a store call; the second constructor keeps the underlying cause.
 */
package com.esri.arcgis.discovery.persistence;

public class PersistenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
