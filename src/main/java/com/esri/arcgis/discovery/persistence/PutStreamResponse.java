package com.esri.arcgis.discovery.persistence;

public class PutStreamResponse {
	/**
	 * The eTag of the stored item, as in PutResponse.
	 */
	private String eTag;

	public String getETag() {
		return eTag;
	}

	public PutStreamResponse setETag(String eTag) {
		this.eTag = eTag;
		return this;
	}
}
