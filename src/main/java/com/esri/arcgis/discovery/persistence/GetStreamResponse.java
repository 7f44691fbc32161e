/*
 * Result of getAsStream: a stream of the item's bytes, their count as an int, and the request;
 * ConfigStoreExample reads the stream fully and closes it through try-with-resources.
 */
package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

public class GetStreamResponse {
	private GetStreamRequest request;
	private InputStream inputStream;
	private int contentLength;

	public GetStreamRequest getRequest() {
		return request;
	}

	public GetStreamResponse setRequest(GetStreamRequest request) {
		this.request = request;
		return this;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public GetStreamResponse setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
		return this;
	}

	public int getContentLength() {
		return contentLength;
	}

	public GetStreamResponse setContentLength(int contentLength) {
		this.contentLength = contentLength;
		return this;
	}
}
