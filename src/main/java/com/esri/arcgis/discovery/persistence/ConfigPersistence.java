package com.esri.arcgis.discovery.persistence;

import com.esri.arcgis.discovery.logging.Logger;

/**
 * A store of the server's configuration: a tree of containers ("/", "/a", "/a/b") holding named
 * items. The host server loads an implementation and calls it through this interface.
 */
public interface ConfigPersistence {
	/**
	 * The namespace must already exist, and createSchema is what makes it; the Azure tests show
	 * connect failing otherwise.
	 */
	void connect(ConfigPersistenceConnectionInfo connectionInfo, Logger logger, String etcDir) throws PersistenceException;

	/**
	 * The Azure tests show this fails when the namespace already exists.
	 */
	void createSchema(ConfigPersistenceConnectionInfo connectionInfo, Logger logger, String etcDir) throws PersistenceException;

	void deleteSchema() throws PersistenceException;

	void run(String queryStr) throws PersistenceException;

	void disconnect() throws PersistenceException;

	PutResponse put(PutRequest request) throws PersistenceException;

	PutStreamResponse putAsStream(PutStreamRequest request) throws PersistenceException;

	GetResponse get(GetRequest request) throws PersistenceException;

	GetStreamResponse getAsStream(GetStreamRequest request) throws PersistenceException;

	GetAllResponse getAll(GetAllRequest request) throws PersistenceException;

	boolean remove(RemoveRequest request) throws PersistenceException;

	ExistsResponse exists(ExistsRequest request) throws PersistenceException;

	void setLogger(Logger logger);

	/**
	 * The Azure store returns its namespace here, and prettyString does the same.
	 */
	String key();

	String prettyString();
}
