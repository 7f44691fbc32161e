package com.esri.arcgis.discovery.persistence;

/**
 * What the requests share: the type of entry, its container and its item name. The setters
 * return the concrete request, so that they chain.
 */
public abstract class PersistenceRequest<T extends PersistenceRequest<T>> {
	private RequestType type;
	private String containerName;
	private String configItemName;

	public RequestType getType() {
		return type;
	}

	public T setType(RequestType type) {
		this.type = type;
		return self();
	}

	public String getContainerName() {
		return containerName;
	}

	public T setContainerName(String containerName) {
		this.containerName = containerName;
		return self();
	}

	public String getConfigItemName() {
		return configItemName;
	}

	public T setConfigItemName(String configItemName) {
		this.configItemName = configItemName;
		return self();
	}

	/**
	 * The cast holds as long as each subclass names itself as T, in the way GetRequest extends
	 * PersistenceRequest<GetRequest>.
	 */
	@SuppressWarnings("unchecked")
	protected T self() {
		return (T) this;
	}

	@Override
	public String toString() {
		// Built from the getters, so a PutRequest shows the names of its item.
		return getClass().getSimpleName() + " [type=" + getType() + ", container=" + getContainerName()
				+ ", item=" + getConfigItemName() + "]";
	}
}
