package com.esri.arcgis.discovery.persistence;

public enum RequestType {
	/**
	 * ITEM requests must also name the item, while CONTAINER requests need only the path.
	 */
	CONTAINER, ITEM
}
