package com.esri.arcgis.discovery.persistence;

public class PutResponse {
	/**
	 * The Azure tests show that a later get reports this same eTag.
	 */
	private String eTag;

	public String getETag() {
		return eTag;
	}

	public PutResponse setETag(String eTag) {
		this.eTag = eTag;
		return this;
	}
}
