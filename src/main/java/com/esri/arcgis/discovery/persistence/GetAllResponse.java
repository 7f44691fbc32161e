/*
 * Result of getAll: child containers and items in one list of AbstractItem, told apart by
 * instanceof ConfigItem; the list starts empty, so an unfilled response still iterates.
 */
package com.esri.arcgis.discovery.persistence;

import java.util.ArrayList;
import java.util.List;

public class GetAllResponse {
	private GetAllRequest request;
	private List<AbstractItem> itemsList = new ArrayList<AbstractItem>();

	public GetAllRequest getRequest() {
		return request;
	}

	public GetAllResponse setRequest(GetAllRequest request) {
		this.request = request;
		return this;
	}

	public List<AbstractItem> getItemsList() {
		return itemsList;
	}

	public GetAllResponse setItemsList(List<AbstractItem> itemsList) {
		this.itemsList = itemsList;
		return this;
	}
}
