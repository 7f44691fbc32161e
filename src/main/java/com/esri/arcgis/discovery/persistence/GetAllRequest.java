/*
 * Adds two listing options to the container name: a ConfigFilter that picks which entries come
 * back, and whether item content is loaded, which is true unless set otherwise.
 */
package com.esri.arcgis.discovery.persistence;

/**
 * Lists the child containers and the items of a container.
 */
public class GetAllRequest extends PersistenceRequest<GetAllRequest> {
	private ConfigFilter filter;
	private boolean contentRequired = true;

	public ConfigFilter getFilter() {
		return filter;
	}

	public GetAllRequest setFilter(ConfigFilter filter) {
		this.filter = filter;
		return this;
	}

	public boolean isContentRequired() {
		return contentRequired;
	}

	public GetAllRequest setContentRequired(boolean contentRequired) {
		this.contentRequired = contentRequired;
		return this;
	}
}
