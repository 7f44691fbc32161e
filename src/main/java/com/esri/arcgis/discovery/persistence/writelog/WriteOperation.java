package com.esri.arcgis.discovery.persistence.writelog;

/**
 * The operation that a write-log entry applies to its key.
 */
public enum WriteOperation {
	PUT, REMOVE;
}
