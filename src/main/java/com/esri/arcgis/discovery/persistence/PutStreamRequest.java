package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

public class PutStreamRequest extends PersistenceRequest<PutStreamRequest> {
	private InputStream inputStream;
	/**
	 * In bytes; the example passes File.length(). Validation does not check it.
	 */
	private long contentLength;

	public InputStream getInputStream() {
		return inputStream;
	}

	public PutStreamRequest setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
		return this;
	}

	public long getContentLength() {
		return contentLength;
	}

	public PutStreamRequest setContentLength(long contentLength) {
		this.contentLength = contentLength;
		return this;
	}
}
