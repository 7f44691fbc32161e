/*
 * Static helpers without state. Each public validate method refuses a null request first; get,
 * remove, exists and put then need a type, an absolute path and, for ITEM, an item name, while
 * stream requests and getAll skip the type check.
 */
package com.esri.arcgis.discovery.persistence;

import com.esri.arcgis.discovery.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules that both stores share: request validation, container paths, messages and logging.
 */
public final class PersistenceUtil {
	private PersistenceUtil() {
	}

	public static void validatePutRequest(PutRequest request) throws PersistenceException {
		validateRequest(request);
		// The item check runs before validateNames because PutRequest reads both names from the
		// item; without it both read as null and the error would blame the path.
		if (request.getItem() == null) {
			throw new PersistenceException("The request has no item: " + request);
		}
		// An ITEM put holding a Container fails, as only a ConfigItem has a name.
		if (request.getType() == RequestType.ITEM && !(request.getItem() instanceof ConfigItem)) {
			throw new PersistenceException("The item of an ITEM request must be a ConfigItem: " + request);
		}
		validateNames(request);
	}

	public static void validatePutStreamRequest(PutStreamRequest request) throws PersistenceException {
		validateStreamRequest(request);
		// Only the stream's presence is checked, so an empty stream with contentLength 0 passes.
		if (request.getInputStream() == null) {
			throw new PersistenceException("The request has no stream: " + request);
		}
	}

	public static void validateGetRequest(GetRequest request) throws PersistenceException {
		validateTypedRequest(request);
	}

	public static void validateGetStreamRequest(GetStreamRequest request) throws PersistenceException {
		validateStreamRequest(request);
	}

	// a stream request is always for an item
	private static void validateStreamRequest(PersistenceRequest<?> request) throws PersistenceException {
		// No type is needed: a stream always names one item, so the item name is required
		// outright.
		validateRequest(request);
		validateContainerName(request);
		if (request.getConfigItemName() == null || request.getConfigItemName().isEmpty()) {
			throw new PersistenceException("The request has no item name: " + request);
		}
	}

	public static void validateGetAllRequest(GetAllRequest request) throws PersistenceException {
		validateRequest(request);
		validateContainerName(request);
	}

	public static void validateRemoveRequest(RemoveRequest request) throws PersistenceException {
		validateTypedRequest(request);
	}

	public static void validateExistsRequest(ExistsRequest request) throws PersistenceException {
		validateTypedRequest(request);
	}

	private static void validateRequest(PersistenceRequest<?> request) throws PersistenceException {
		if (request == null) {
			throw new PersistenceException("The request is null.");
		}
	}

	private static void validateTypedRequest(PersistenceRequest<?> request) throws PersistenceException {
		validateRequest(request);
		validateNames(request);
	}

	private static void validateNames(PersistenceRequest<?> request) throws PersistenceException {
		// Type first, because the ITEM test below reads it; for CONTAINER the item name is
		// ignored.
		if (request.getType() == null) {
			throw new PersistenceException("The request has no type: " + request);
		}
		validateContainerName(request);
		if (request.getType() == RequestType.ITEM
				&& (request.getConfigItemName() == null || request.getConfigItemName().isEmpty())) {
			throw new PersistenceException("The request has no item name: " + request);
		}
	}

	private static void validateContainerName(PersistenceRequest<?> request) throws PersistenceException {
		String name = request.getContainerName();
		// matches needs the whole string to fit: "/" and "/a/b" pass, while "a", "/a/" and "//a"
		// fail for a missing leading slash or an empty segment; quotes and spaces may sit in a
		// segment.
		if (name == null || !name.matches("/|(/[^/]+)+")) {
			throw new PersistenceException("The container name is not an absolute path: " + request);
		}
	}

	/**
	 * "/a/b" gives {"/", "/a", "/a/b"}: the root first, the path itself last.
	 */
	public static String[] getHierarchyOfContainers(String containerName) {
		List<String> hierarchy = new ArrayList<String>();
		// Each parent goes in front: "/a/b" yields "/a/b", then "/a", then "/", ending when the
		// parent of "/" is null; a null path gives an empty array.
		for (String path = containerName; path != null; path = getParentContainerName(path)) {
			hierarchy.add(0, path);
		}
		return hierarchy.toArray(new String[0]);
	}

	/**
	 * "/a/b" gives "/a", "/a" gives "/", and the root "/" has no parent (null).
	 */
	public static String getParentContainerName(String containerName) {
		if ("/".equals(containerName)) {
			return null;
		}
		// "/a" has its last slash at index 0 and "/a/b" at 2, giving "/" and "/a"; a name with no
		// slash gives -1 and also maps to "/".
		int slash = containerName.lastIndexOf('/');
		return slash <= 0 ? "/" : containerName.substring(0, slash);
	}

	/**
	 * Joins the parts that are not null with a space; a Throwable stands by its message.
	 */
	public static String message(Object... parts) {
		// For ("Get failed", null, new IOException("timeout")) the result is "Get failed timeout";
		// a skipped null adds no space.
		StringBuilder message = new StringBuilder();
		for (Object part : parts) {
			if (part == null) {
				continue;
			}
			if (message.length() > 0) {
				message.append(' ');
			}
			message.append(part instanceof Throwable ? ((Throwable) part).getMessage() : part);
		}
		return message.toString();
	}

	public static void logDebug(Logger logger, String message) {
		// A null logger makes logging a no-op, so callers need not check.
		if (logger != null) {
			logger.debug(message);
		}
	}

	public static void logThrowable(Logger logger, String message, Throwable throwable) {
		if (logger != null) {
			logger.error(message, throwable);
		}
	}

	public static ConfigItem createConfigItem(String containerName, String configItemName, byte[] content,
			String eTag, long creationTime) {
		ConfigItem item = new ConfigItem();
		item.setContainerName(containerName);
		item.setConfigItemName(configItemName);
		// The content array is kept by reference, not copied.
		item.setContent(content);
		item.setETag(eTag);
		item.setCreationTime(creationTime);
		return item;
	}

	public static Container createContainer(String path, String eTag) {
		Container container = new Container();
		container.setContainerName(path);
		container.setETag(eTag);
		return container;
	}
}
