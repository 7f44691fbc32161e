/*
 * Base of Container and ConfigItem: the container path an entry is or lies in, and its ETag.
 */
package com.esri.arcgis.discovery.persistence;

public abstract class AbstractItem {
	private String containerName;
	private String eTag;

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getETag() {
		return eTag;
	}

	public void setETag(String eTag) {
		this.eTag = eTag;
	}
}
