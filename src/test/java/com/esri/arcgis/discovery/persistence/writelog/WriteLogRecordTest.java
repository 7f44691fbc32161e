/*
 * Checks how WriteLogRecord builds keys from items, containers and names and splits them back: an
 * item key joins its container and name with "/", and a container key ends in "/".
 */
package com.esri.arcgis.discovery.persistence.writelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.persistence.PersistenceUtil;

import org.junit.jupiter.api.Test;

class WriteLogRecordTest {
	@Test
	void keysOfItemsAndContainers() {
		String itemKey = WriteLogRecord.createKey(PersistenceUtil.createConfigItem("/a/b", "x", null, null, 0));
		String containerKey = WriteLogRecord.createKey(PersistenceUtil.createContainer("/a/b", null));
		assertEquals("/a/b/x", itemKey);
		assertEquals("/a/b/", containerKey);
		assertEquals("/a/b/", WriteLogRecord.createKey("/a/b", null));
		assertFalse(WriteLogRecord.isContainerKey(itemKey));
		assertTrue(WriteLogRecord.isContainerKey(containerKey));

		assertEquals("/a/b", WriteLogRecord.getContainerNameFromKey(itemKey));
		// A key with no container part maps to the root container "/", whether or not it starts
		// with a slash.
		assertEquals("/", WriteLogRecord.getContainerNameFromKey("/x"));
		assertEquals("/", WriteLogRecord.getContainerNameFromKey("x"));
		assertEquals("x", WriteLogRecord.getConfigItemNameFromKey(itemKey));
		assertEquals("x", WriteLogRecord.getConfigItemNameFromKey("x"));
		// A container key ends in "/", so the item name after it is empty.
		assertEquals("", WriteLogRecord.getConfigItemNameFromKey(containerKey));
	}
}
