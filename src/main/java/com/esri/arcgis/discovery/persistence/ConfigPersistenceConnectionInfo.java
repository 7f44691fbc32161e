package com.esri.arcgis.discovery.persistence;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The connection parameters of a store, as the host server reads them from its configuration.
 */
public class ConfigPersistenceConnectionInfo {
	private final JSONObject connectionParams;

	public ConfigPersistenceConnectionInfo(JSONObject connectionParams) {
		this.connectionParams = connectionParams;
	}

	/**
	 * getString on these params gives null for an absent key rather than throwing.
	 */
	public JSONObject getConnectionParams() {
		return connectionParams;
	}
}
