/*
 * One MessageFormat pattern per outcome the Azure store reports, where {0} and {1} stand for a
 * namespace or an elapsed time in milliseconds, in the order each pattern shows.
 */
package com.esri.arcgis.discovery.persistence;

import java.text.MessageFormat;

/**
 * The messages of the Azure store; a pattern's {0}, {1} are filled in by getMessage.
 */
public enum PersistenceMessages {
	AZURE_PERSISTENCE_CONNECT_FAILED("Connecting to Azure storage failed after {0} ms."),
	AZURE_PERSISTENCE_NAMESPACE_NOT_FOUND("The namespace {0} does not exist."),
	AZURE_PERSISTENCE_NAMESPACE_ALREADY_EXISTS("The namespace {0} already exists."),
	AZURE_PERSISTENCE_CREATE_SCHEMA_SUCCEEDED("Created the schema of namespace {0} in {1} ms."),
	AZURE_PERSISTENCE_CREATE_SCHEMA_FAILED("Creating the schema of namespace {0} failed after {1} ms."),
	AZURE_PERSISTENCE_CLEANUP_SUCCEEDED("Deleted the schema of namespace {0} in {1} ms."),
	AZURE_PERSISTENCE_CLEANUP_FAILED("Deleting the schema of namespace {0} failed after {1} ms."),
	AZURE_PERSISTENCE_PUT_FAILED("Put failed after {0} ms."),
	AZURE_PERSISTENCE_GET_FAILED("Get failed after {0} ms."),
	AZURE_PERSISTENCE_GET_ALL_FAILED("Get all failed after {0} ms."),
	AZURE_PERSISTENCE_REMOVE_FAILED("Remove failed after {0} ms."),
	AZURE_PERSISTENCE_EXISTS_FAILED("Exists failed after {0} ms.");

	private final String pattern;

	PersistenceMessages(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Formats with the default locale: a Long 1500 prints as 1,500 in an English locale, extra
	 * arguments are ignored, and a missing one leaves its placeholder, such as {1}, in the text.
	 */
	public String getMessage(Object... args) {
		return MessageFormat.format(pattern, args);
	}
}
