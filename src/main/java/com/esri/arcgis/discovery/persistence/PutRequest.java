package com.esri.arcgis.discovery.persistence;

/**
 * Puts a container or an item; the container and item names are those of the item.
 */
public class PutRequest extends PersistenceRequest<PutRequest> {
	private AbstractItem item;

	public AbstractItem getItem() {
		return item;
	}

	public PutRequest setItem(AbstractItem item) {
		this.item = item;
		return this;
	}

	/**
	 * The item's names take precedence over setContainerName, whose value this class never reads
	 * back.
	 */
	@Override
	public String getContainerName() {
		return item == null ? null : item.getContainerName();
	}

	@Override
	public String getConfigItemName() {
		// A Container gives null here, which fails validation for an ITEM request.
		return item instanceof ConfigItem ? ((ConfigItem) item).getConfigItemName() : null;
	}
}
