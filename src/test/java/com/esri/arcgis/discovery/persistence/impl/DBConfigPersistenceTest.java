/*
 * Exercises DBConfigPersistence against a live PostgreSQL database, checking the behaviour of put,
 * get, getAll, exists, remove, the stream calls, key, run and deleteSchema. Each test starts with
 * createSchema on a fresh store. After each test the store disconnects, reconnects through
 * createSchema and removes everything under "/", so tests leave no rows behind. The put, get and
 * exists helpers build the request objects so the tests only pass container and item names.
 */
package com.esri.arcgis.discovery.persistence.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnectionInfo;
import com.esri.arcgis.discovery.persistence.ExistsRequest;
import com.esri.arcgis.discovery.persistence.GetAllRequest;
import com.esri.arcgis.discovery.persistence.GetRequest;
import com.esri.arcgis.discovery.persistence.GetStreamRequest;
import com.esri.arcgis.discovery.persistence.GetStreamResponse;
import com.esri.arcgis.discovery.persistence.PersistenceException;
import com.esri.arcgis.discovery.persistence.PersistenceUtil;
import com.esri.arcgis.discovery.persistence.PutRequest;
import com.esri.arcgis.discovery.persistence.PutStreamRequest;
import com.esri.arcgis.discovery.persistence.RemoveRequest;
import com.esri.arcgis.discovery.persistence.RequestType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the PostgreSQL server that DB_JDBC_URL, DB_USER_NAME and DB_USER_PASSWORD (system
 * properties or environment variables) point at; by default 127.0.0.1:5432, database test.
 */
class DBConfigPersistenceTest {
	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own store and
	 * connection.
	 */
	private final DBConfigPersistence store = new DBConfigPersistence();

	/**
	 * A system property wins over an environment variable of the same name, which wins over the
	 * default; with neither set, DB_USER_NAME resolves to "postgres".
	 */
	static String setting(String name, String defaultValue) {
		return System.getProperty(name, System.getenv().getOrDefault(name, defaultValue));
	}

	/**
	 * The user name and password are looked up on each call, but the URL and driver come from the
	 * caller, so tests can point at a bad URL or driver class.
	 */
	static ConfigPersistenceConnectionInfo info(String jdbcUrl, String driver) {
		JSONObject params = new JSONObject("{}");
		params.put(DBConfigPersistence.DB_JDBC_URL, jdbcUrl);
		params.put(DBConfigPersistence.DB_DRIVER_NAME, driver);
		params.put(DBConfigPersistence.DB_USER_NAME, setting("DB_USER_NAME", "postgres"));
		params.put(DBConfigPersistence.DB_USER_PASSWORD, setting("DB_USER_PASSWORD", ""));
		return new ConfigPersistenceConnectionInfo(params);
	}

	/**
	 * Resolved once when the class loads, and also used to check what key() returns.
	 */
	static final String URL = setting("DB_JDBC_URL", "jdbc:postgresql://127.0.0.1:5432/test");

	@BeforeEach
	void createSchema() throws PersistenceException {
		store.createSchema(info(URL, "org.postgresql.Driver"), new Logger("test"), null);
	}

	@AfterEach
	void removeAll() throws PersistenceException {
		store.disconnect();
		// a second createSchema is harmless, and brings the tables back after deleteSchema
		store.createSchema(info(URL, "org.postgresql.Driver"), null, null);
		// Removing the root container clears the whole tree, because container removal takes every
		// descendant, as removeTakesAnItemOrAWholeSubtree checks.
		store.remove(new RemoveRequest().setType(RequestType.CONTAINER).setContainerName("/"));
		store.disconnect();
	}

	private String put(String container, String name, String content) throws PersistenceException {
		// Content is stored as UTF-8 bytes; the eTag of the stored item comes back from the put
		// response.
		ConfigItem item = PersistenceUtil.createConfigItem(container, name, content.getBytes(StandardCharsets.UTF_8), null, 0);
		return store.put(new PutRequest().setType(RequestType.ITEM).setItem(item)).getETag();
	}

	private ConfigItem get(String container, String name) throws PersistenceException {
		// Returns null rather than throwing when the item is absent, as getFindsContainersAndItems
		// checks.
		return (ConfigItem) store.get(new GetRequest().setType(RequestType.ITEM).setContainerName(container).setConfigItemName(name)).getItem();
	}

	private boolean exists(String container, String name) throws PersistenceException {
		// A null item name turns this into a container check.
		return store.exists(new ExistsRequest().setType(name == null ? RequestType.CONTAINER : RequestType.ITEM)
				.setContainerName(container).setConfigItemName(name)).exists();
	}

	@Test
	void putCreatesTheContainersAndReplacesTheContent() throws PersistenceException {
		assertNotNull(put("/a/b", "x", "one"));
		// Putting into "/a/b" also creates each ancestor container, down to the root.
		assertTrue(exists("/", null) && exists("/a", null) && exists("/a/b", null));
		String eTag = put("/a/b", "x", "two");
		assertEquals("two", new String(get("/a/b", "x").getContent(), StandardCharsets.UTF_8));
		// The eTag returned by the replacing put is the one now stored with the item.
		assertEquals(eTag, get("/a/b", "x").getETag());
	}

	@Test
	void getFindsContainersAndItems() throws PersistenceException {
		put("/a", "x", "one");
		AbstractItem container = store.get(new GetRequest().setType(RequestType.CONTAINER).setContainerName("/a")).getItem();
		assertEquals("/a", container.getContainerName());
		// A missing container gives a null item, not an exception.
		assertNull(store.get(new GetRequest().setType(RequestType.CONTAINER).setContainerName("/b")).getItem());
		assertEquals("x", get("/a", "x").getConfigItemName());
		assertNull(get("/a", "y"));
	}

	@Test
	void getAllListsChildContainersAndItemsThroughTheFilter() throws PersistenceException {
		put("/a", "x", "one");
		put("/a", "y", "two");
		put("/a/b", "z", "three");
		put("/a/b/c", "z", "four");
		TreeSet<String> names = new TreeSet<String>();
		for (AbstractItem item : store.getAll(new GetAllRequest().setContainerName("/a")).getItemsList()) {
			names.add(item instanceof ConfigItem ? ((ConfigItem) item).getConfigItemName() : item.getContainerName());
		}
		// Only direct children are listed: the child container "/a/b" and items x and y, but not
		// "/a/b/c" or z. The TreeSet makes the comparison independent of order.
		assertEquals(new TreeSet<String>(List.of("/a/b", "x", "y")), names);
		List<AbstractItem> filtered = store.getAll(new GetAllRequest().setContainerName("/a")
				.setFilter((container, name) -> "y".equals(name))).getItemsList();
		// The filter drops item x but keeps the child container, which comes first in the list, so
		// y is at index 1.
		assertEquals(2, filtered.size());
		assertEquals("y", ((ConfigItem) filtered.get(1)).getConfigItemName());
	}

	@Test
	void existsTellsContainersAndItemsApart() throws PersistenceException {
		put("/a", "x", "one");
		assertTrue(exists("/a", null));
		assertTrue(exists("/a", "x"));
		assertFalse(exists("/x", null));
		assertFalse(exists("/a", "y"));
	}

	@Test
	void removeTakesAnItemOrAWholeSubtree() throws PersistenceException {
		put("/a", "x", "one");
		put("/a", "y", "one");
		put("/a/b/c", "z", "one");
		// "/ab" starts with "/a" but is not inside it; the assertion after the container removal
		// shows it survives.
		put("/ab", "x", "one");
		store.remove(new RemoveRequest().setType(RequestType.ITEM).setContainerName("/a").setConfigItemName("x"));
		assertFalse(exists("/a", "x"));
		assertTrue(exists("/a", "y"));
		store.remove(new RemoveRequest().setType(RequestType.CONTAINER).setContainerName("/a"));
		assertFalse(exists("/a", null) || exists("/a/b/c", null) || exists("/a", "y") || exists("/a/b/c", "z"));
		assertTrue(exists("/ab", null) && exists("/ab", "x"));
	}

	@Test
	void namesWithQuotesAndPatternCharactersAreTakenAsTheyAre() throws PersistenceException {
		put("/o'k", "it's", "one");
		put("/a.b", "x", "one");
		put("/axb", "x", "one");
		assertEquals("it's", get("/o'k", "it's").getConfigItemName());
		assertEquals("/o'k", store.get(new GetRequest().setType(RequestType.CONTAINER).setContainerName("/o'k")).getItem().getContainerName());
		assertEquals(1, store.getAll(new GetAllRequest().setContainerName("/o'k")).getItemsList().size());
		assertTrue(exists("/o'k", null) && exists("/o'k", "it's"));
		store.remove(new RemoveRequest().setType(RequestType.ITEM).setContainerName("/o'k").setConfigItemName("it's"));
		assertFalse(exists("/o'k", "it's"));
		store.remove(new RemoveRequest().setType(RequestType.CONTAINER).setContainerName("/o'k"));
		store.remove(new RemoveRequest().setType(RequestType.CONTAINER).setContainerName("/a.b"));
		assertFalse(exists("/o'k", null) || exists("/a.b", null));
		assertTrue(exists("/axb", "x"));
	}

	@Test
	void streamsPutAndGetAnItem() throws Exception {
		byte[] content = "streamed".getBytes(StandardCharsets.UTF_8);
		String eTag = store.putAsStream(new PutStreamRequest().setContainerName("/s").setConfigItemName("x")
				.setInputStream(new ByteArrayInputStream(content)).setContentLength(content.length)).getETag();
		GetStreamResponse response = store.getAsStream(new GetStreamRequest().setContainerName("/s").setConfigItemName("x"));
		assertEquals(content.length, response.getContentLength());
		assertArrayEquals(content, response.getInputStream().readAllBytes());
		assertEquals(eTag, get("/s", "x").getETag());
		// Unlike get, a missing item read as a stream throws instead of returning null.
		assertThrows(PersistenceException.class,
				() -> store.getAsStream(new GetStreamRequest().setContainerName("/s").setConfigItemName("y")));
	}

	@Test
	void keyRunAndDeleteSchema() throws PersistenceException {
		assertEquals(URL, store.key());
		put("/a", "x", "one");
		// run sends raw SQL; emptying config_items makes the item unreadable while the schema
		// stays in place.
		store.run("DELETE FROM config_items");
		assertNull(get("/a", "x"));
		store.deleteSchema();
		// After deleteSchema the tables are gone, so reads fail; the cleanup after the test
		// recreates them.
		assertThrows(PersistenceException.class, () -> get("/a", "x"));
		assertThrows(PersistenceException.class, () -> store.run("SELECT * FROM config_containers"));
	}

	@Test
	void refusesBadConnectionsAndRequests() {
		JSONObject noUrl = info(URL, "org.postgresql.Driver").getConnectionParams();
		// Without a JDBC URL, connect rejects the parameters with IllegalArgumentException instead
		// of a PersistenceException.
		noUrl.remove(DBConfigPersistence.DB_JDBC_URL);
		DBConfigPersistence other = new DBConfigPersistence();
		assertThrows(IllegalArgumentException.class, () -> other.connect(new ConfigPersistenceConnectionInfo(noUrl), null, null));
		assertThrows(PersistenceException.class, () -> other.connect(info(URL, "no.such.Driver"), null, null));
		// Port 1 leaves no server to reach, so the connection attempt itself fails.
		assertThrows(PersistenceException.class,
				() -> other.connect(info("jdbc:postgresql://127.0.0.1:1/test", "org.postgresql.Driver"), null, null));
		// A put request that carries no item is refused.
		assertThrows(PersistenceException.class, () -> store.put(new PutRequest().setType(RequestType.ITEM)));
	}
}
