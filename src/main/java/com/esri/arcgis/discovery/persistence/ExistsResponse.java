/*
 * Answer to exists: the found flag, the entry's ETag and the request answered; each setter returns
 * this, so a response is built in one chained expression.
 */
package com.esri.arcgis.discovery.persistence;

public class ExistsResponse {
	private ExistsRequest request;
	private boolean exists;
	private String eTag;

	public ExistsRequest getRequest() {
		return request;
	}

	public ExistsResponse setRequest(ExistsRequest request) {
		this.request = request;
		return this;
	}

	public boolean exists() {
		return exists;
	}

	public ExistsResponse setExists(boolean exists) {
		this.exists = exists;
		return this;
	}

	public String getETag() {
		return eTag;
	}

	public ExistsResponse setETag(String eTag) {
		this.eTag = eTag;
		return this;
	}
}
