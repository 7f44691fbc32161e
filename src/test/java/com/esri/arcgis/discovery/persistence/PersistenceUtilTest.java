/*
 * Checks PersistenceUtil alone, with no store: the path helpers on a nested path and the root,
 * then the validators, each accepting one complete request and refusing requests that lack a
 * single piece.
 */
package com.esri.arcgis.discovery.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class PersistenceUtilTest {
	@Test
	void hierarchyAndParentOfContainers() {
		assertArrayEquals(new String[] { "/", "/a", "/a/b" }, PersistenceUtil.getHierarchyOfContainers("/a/b"));
		// The root alone gives a one-element array, since its parent is null.
		assertArrayEquals(new String[] { "/" }, PersistenceUtil.getHierarchyOfContainers("/"));
		assertEquals("/a", PersistenceUtil.getParentContainerName("/a/b"));
		assertEquals("/", PersistenceUtil.getParentContainerName("/a"));
		assertNull(PersistenceUtil.getParentContainerName("/"));
	}

	@Test
	void validationRefusesIncompleteRequests() throws PersistenceException {
		// These pass by not throwing.
		PersistenceUtil.validateGetRequest(new GetRequest().setType(RequestType.ITEM).setContainerName("/a").setConfigItemName("x"));
		PersistenceUtil.validateGetAllRequest(new GetAllRequest().setContainerName("/"));

		assertThrows(PersistenceException.class, () -> PersistenceUtil.validateExistsRequest(null));
		// With no type, validateNames throws before reaching the path.
		assertThrows(PersistenceException.class, () -> PersistenceUtil.validateRemoveRequest(new RemoveRequest().setContainerName("/a")));
		// Null, relative, trailing slash and empty segment, each refused by the path pattern.
		for (String bad : new String[] { null, "a", "/a/", "//a" }) {
			assertThrows(PersistenceException.class, () -> PersistenceUtil.validateGetAllRequest(new GetAllRequest().setContainerName(bad)));
		}
		assertThrows(PersistenceException.class, () -> PersistenceUtil.validateGetRequest(new GetRequest().setType(RequestType.ITEM).setContainerName("/a")));
		// With no item, the item check throws before the names are read.
		assertThrows(PersistenceException.class, () -> PersistenceUtil.validatePutRequest(new PutRequest().setType(RequestType.ITEM)));
		// A Container under type ITEM is refused.
		assertThrows(PersistenceException.class, () -> PersistenceUtil.validatePutRequest(
				new PutRequest().setType(RequestType.ITEM).setItem(PersistenceUtil.createContainer("/a", null))));
		assertThrows(PersistenceException.class, () -> PersistenceUtil.validatePutStreamRequest(
				new PutStreamRequest().setContainerName("/a").setConfigItemName("x")));
		// An empty stream passes, since only its presence is checked.
		PersistenceUtil.validatePutStreamRequest(new PutStreamRequest().setContainerName("/a").setConfigItemName("x")
				.setInputStream(new ByteArrayInputStream(new byte[0])));
	}
}
