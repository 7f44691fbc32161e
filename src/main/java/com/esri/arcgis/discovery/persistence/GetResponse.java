package com.esri.arcgis.discovery.persistence;

/**
 * The entry that a get found, or a null item when there is none.
 */
public class GetResponse {
	private GetRequest request;
	/**
	 * Either a Container or a ConfigItem; callers tell them apart with instanceof.
	 */
	private AbstractItem item;

	public GetRequest getRequest() {
		return request;
	}

	public GetResponse setRequest(GetRequest request) {
		this.request = request;
		return this;
	}

	public AbstractItem getItem() {
		return item;
	}

	public GetResponse setItem(AbstractItem item) {
		this.item = item;
		return this;
	}
}
