/*
 * An item of a container with its bytes, ETag and creation time; content may be null, as after a
 * getAll without content, and hasContent tells that case apart.
 */
package com.esri.arcgis.discovery.persistence;

public class ConfigItem extends AbstractItem {
	private String configItemName;
	private byte[] content;
	private long creationTime;

	public String getConfigItemName() {
		return configItemName;
	}

	public void setConfigItemName(String configItemName) {
		this.configItemName = configItemName;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public boolean hasContent() {
		return content != null;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
}
