/*
 * Integration tests of AzureConfigPersistence through the ConfigPersistence calls. Before each
 * test, createSchema and connect set up a store over a fresh namespace, and afterward deleteSchema
 * drops it. Helpers wrap put, get, exists and getAll in requests, while blobCount reads the
 * storage account with the Azure SDK directly, to see where large content lands and what remove
 * clears.
 */
package com.esri.arcgis.discovery.persistence.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobContainerItem;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnectionInfo;
import com.esri.arcgis.discovery.persistence.Container;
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
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the Azure storage that AZURE_CONN_STRING (a system property or environment
 * variable) names; by default Azurite's development account on 127.0.0.1. Each test has a
 * namespace of its own.
 */
class AzureConfigPersistenceTest {
	/**
	 * The NAMESPACE entry rides in the same string as the Azure keys; namespace() replaces it, and
	 * key() is expected to return it.
	 */
	static final String CONN = DBConfigPersistenceTest.setting("AZURE_CONN_STRING",
			"NAMESPACE=t1;DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
					+ "AccountKey=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;"
					+ "BlobEndpoint=http://127.0.0.1:10000/devstoreaccount1;TableEndpoint=http://127.0.0.1:10002/devstoreaccount1");
	/**
	 * 70000 bytes: the tests expect content this large to land in a blob, and short strings such
	 * as "one" not to.
	 */
	static final byte[] LARGE = "L".repeat(70000).getBytes();

	private final AzureConfigPersistence store = new AzureConfigPersistence();
	/**
	 * "t" and the first 12 hex digits of a random UUID, such as t3f2a9c01b7de; JUnit makes a new
	 * instance per test, so each test has its own.
	 */
	private final String namespace = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

	static ConfigPersistenceConnectionInfo info(String connectionString) {
		JSONObject params = new JSONObject("{}");
		params.put(AzureConfigPersistence.AZURE_CONN_STRING, connectionString);
		return new ConfigPersistenceConnectionInfo(params);
	}

	static ConfigPersistenceConnectionInfo namespace(String namespace) {
		// Drops any NAMESPACE entry with its optional semicolon and prepends the new one, so
		// "NAMESPACE=t1;DefaultEndpointsProtocol=..." becomes
		// "NAMESPACE=tabc;DefaultEndpointsProtocol=...".
		return info("NAMESPACE=" + namespace + ";" + CONN.replaceAll("NAMESPACE=[^;]*;?", ""));
	}

	@BeforeEach
	void createSchemaAndConnect() throws PersistenceException {
		// The schema must exist before connect; refusesWhatTheStoreCannotServe shows connect
		// failing on a namespace never created.
		store.createSchema(namespace(namespace), new Logger("test"), null);
		store.connect(namespace(namespace), new Logger("test"), null);
	}

	@AfterEach
	void deleteSchema() throws PersistenceException {
		// JUnit runs this after failed tests too, so namespaces do not pile up in the account.
		store.deleteSchema();
	}

	private String put(String container, String name, byte[] content) throws PersistenceException {
		// The item carries a null ETag and creation time 0; the store's ETag comes back through
		// the response.
		ConfigItem item = PersistenceUtil.createConfigItem(container, name, content, null, 0);
		return store.put(new PutRequest().setType(RequestType.ITEM).setItem(item)).getETag();
	}

	private AbstractItem get(String container, String name) throws PersistenceException {
		return store.get(new GetRequest().setType(name == null ? RequestType.CONTAINER : RequestType.ITEM)
				.setContainerName(container).setConfigItemName(name)).getItem();
	}

	private boolean exists(String container, String name) throws PersistenceException {
		return store.exists(new ExistsRequest().setType(name == null ? RequestType.CONTAINER : RequestType.ITEM)
				.setContainerName(container).setConfigItemName(name)).exists();
	}

	private Map<String, AbstractItem> getAll(GetAllRequest request) throws PersistenceException {
		Map<String, AbstractItem> items = new HashMap<String, AbstractItem>();
		// Always lists "/a", setting the path on the caller's request; items are keyed by name and
		// containers by full path, so "x" and "/a/b" stay distinct.
		for (AbstractItem item : store.getAll(request.setContainerName("/a")).getItemsList()) {
			items.put(item instanceof ConfigItem ? ((ConfigItem) item).getConfigItemName() : item.getContainerName(), item);
		}
		return items;
	}

	private long blobCount() {
		long count = 0;
		// The SDK gets the string without NAMESPACE; only blob containers whose names end with
		// this namespace count, so the namespace plus "d" from the deleteSchema test is left out.
		var service = new BlobServiceClientBuilder().connectionString(CONN.replaceAll("NAMESPACE=[^;]*;?", "")).buildClient();
		for (BlobContainerItem container : service.listBlobContainers()) {
			if (container.getName().endsWith(namespace)) {
				count += service.getBlobContainerClient(container.getName()).listBlobs().stream().count();
			}
		}
		return count;
	}

	@Test
	void connectGivesTheNamespace() {
		assertEquals(namespace, store.key());
		assertEquals(namespace, store.prettyString());
	}

	@Test
	void putKeepsSmallItemsInTheTableAndLargeOnesInBlobs() throws PersistenceException {
		put("/a/b", "small", "one".getBytes());
		put("/a/b", "large", LARGE);
		// Putting into "/a/b" is expected to create "/", "/a" and "/a/b" too, and only the large
		// item takes a blob.
		assertTrue(exists("/", null) && exists("/a", null) && exists("/a/b", null));
		assertEquals(1, blobCount());
		assertArrayEquals(LARGE, ((ConfigItem) get("/a/b", "large")).getContent());

		// Sizes swap: small becomes large and large becomes small; the ETag that put returns must
		// match the one get reports.
		String eTag = put("/a/b", "small", LARGE);
		put("/a/b", "large", "two".getBytes());
		ConfigItem small = (ConfigItem) get("/a/b", "small");
		assertArrayEquals(LARGE, small.getContent());
		assertEquals(eTag, small.getETag());
		assertArrayEquals("two".getBytes(), ((ConfigItem) get("/a/b", "large")).getContent());
		// After small is put large again, the namespace is expected to hold two blobs.
		put("/a/b", "small", LARGE);
		assertEquals(2, blobCount());
	}

	@Test
	void getFindsContainersAndItems() throws PersistenceException {
		String eTag = put("/a", "x", "one".getBytes());
		// Once anything is put the root exists, and get on a container returns a Container
		// carrying its path.
		assertEquals("/a", assertInstanceOf(Container.class, get("/a", null)).getContainerName());
		assertEquals("/", get("/", null).getContainerName());
		ConfigItem item = (ConfigItem) get("/a", "x");
		assertArrayEquals("one".getBytes(), item.getContent());
		assertEquals(eTag, item.getETag());
		// An absent item or container gives a null item, not an exception.
		assertNull(get("/a", "y"));
		assertNull(get("/b", null));
	}

	@Test
	void streamsPutAndGetAnItem() throws Exception {
		// LARGE goes in through the stream, "one" through an ordinary put; getAsStream must read
		// back both, with a count of 70000 for the first.
		store.putAsStream(new PutStreamRequest().setContainerName("/s").setConfigItemName("x")
				.setInputStream(new ByteArrayInputStream(LARGE)).setContentLength(LARGE.length));
		put("/s", "y", "one".getBytes());
		GetStreamResponse large = store.getAsStream(new GetStreamRequest().setContainerName("/s").setConfigItemName("x"));
		assertEquals(LARGE.length, large.getContentLength());
		assertArrayEquals(LARGE, large.getInputStream().readAllBytes());
		GetStreamResponse small = store.getAsStream(new GetStreamRequest().setContainerName("/s").setConfigItemName("y"));
		assertArrayEquals("one".getBytes(), small.getInputStream().readAllBytes());
	}

	@Test
	void getAllListsChildContainersAndItems() throws PersistenceException {
		put("/a", "x", "one".getBytes());
		put("/a", "y", LARGE);
		put("/a/b/c", "z", "two".getBytes());
		Map<String, AbstractItem> all = getAll(new GetAllRequest());
		// Only direct children come back: "/a/b" appears but "/a/b/c" and its item z do not.
		assertEquals(Set.of("/a/b", "x", "y"), all.keySet());
		assertInstanceOf(Container.class, all.get("/a/b"));
		// With content required, the large item's bytes are loaded; without, its content is null.
		assertArrayEquals(LARGE, ((ConfigItem) all.get("y")).getContent());
		assertNull(((ConfigItem) getAll(new GetAllRequest().setContentRequired(false)).get("y")).getContent());
		// The filter keeps "/a/b" by its container path and "x" by its name, and refuses "y".
		assertEquals(Set.of("/a/b", "x"), getAll(new GetAllRequest()
				.setFilter((container, name) -> "/a/b".equals(container) || "x".equals(name))).keySet());
	}

	@Test
	void existsTellsContainersAndItemsApart() throws PersistenceException {
		put("/a", "x", "one".getBytes());
		assertTrue(exists("/a", null));
		assertTrue(exists("/a", "x"));
		assertFalse(exists("/a", "y"));
		assertFalse(exists("/b", null));
	}

	@Test
	void removeTakesAnItemOrAWholeSubtreeWithItsBlobs() throws PersistenceException {
		put("/a", "x", LARGE);
		put("/a", "y", "one".getBytes());
		put("/a/b/c", "z", LARGE);
		put("/ab", "x", LARGE);
		// Three blobs before: x, z and the x of "/ab"; removing item x leaves 2.
		store.remove(new RemoveRequest().setType(RequestType.ITEM).setContainerName("/a").setConfigItemName("x"));
		assertFalse(exists("/a", "x"));
		assertEquals(2, blobCount());
		// Removing "/a" must clear its subtree and z's blob, while "/ab", which shares the prefix
		// "/a", keeps its container, item and blob.
		store.remove(new RemoveRequest().setType(RequestType.CONTAINER).setContainerName("/a"));
		assertFalse(exists("/a", null) || exists("/a/b", null) || exists("/a/b/c", null) || exists("/a", "y") || exists("/a/b/c", "z"));
		assertTrue(exists("/ab", null) && exists("/ab", "x"));
		assertEquals(1, blobCount());
	}

	@Test
	void containerNamesWithQuotesAreListedAndRemoved() throws PersistenceException {
		// A quote is legal in a path segment; listing and removing such a container must still
		// work.
		put("/o'k", "x", "one".getBytes());
		assertEquals(1, store.getAll(new GetAllRequest().setContainerName("/o'k")).getItemsList().size());
		store.remove(new RemoveRequest().setType(RequestType.CONTAINER).setContainerName("/o'k"));
		assertFalse(exists("/o'k", null) || exists("/o'k", "x"));
	}

	@Test
	void deleteSchemaRemovesTheNamespace() throws PersistenceException {
		// A second store on the namespace plus "d", with null loggers, leaves the @AfterEach
		// namespace alone; after deleteSchema a new connect must fail.
		AzureConfigPersistence other = new AzureConfigPersistence();
		other.createSchema(namespace(namespace + "d"), null, null);
		other.connect(namespace(namespace + "d"), null, null);
		other.deleteSchema();
		assertThrows(PersistenceException.class, () -> new AzureConfigPersistence().connect(namespace(namespace + "d"), null, null));
	}

	@Test
	void refusesWhatTheStoreCannotServe() {
		// Refusals expected: a second createSchema on an existing namespace, connect to one never
		// created, an empty connection string, a different well-formed account key, and get on a
		// store never connected.
		assertThrows(PersistenceException.class, () -> store.createSchema(namespace(namespace), null, null));
		assertThrows(PersistenceException.class, () -> new AzureConfigPersistence().connect(namespace(namespace + "n"), null, null));
		assertThrows(PersistenceException.class, () -> new AzureConfigPersistence().connect(info(""), null, null));
		String wrongKey = namespace(namespace).getConnectionParams().getString(AzureConfigPersistence.AZURE_CONN_STRING)
				.replaceAll("AccountKey=[^;]*", "AccountKey=" + Base64.getEncoder().encodeToString(new byte[64]));
		assertThrows(PersistenceException.class, () -> new AzureConfigPersistence().connect(info(wrongKey), null, null));
		assertThrows(PersistenceException.class, () -> new AzureConfigPersistence().get(new GetRequest()
				.setType(RequestType.CONTAINER).setContainerName("/")));
	}
}
