package com.esri.arcgis.discovery.persistence;

/**
 * Chooses the entries that getAll returns; the host server hands it in. A container is offered
 * by its path with a null item name.
 */
public interface ConfigFilter {
	/**
	 * Return true to keep the entry in the response.
	 */
	boolean accept(String containerName, String configItemName);
}
