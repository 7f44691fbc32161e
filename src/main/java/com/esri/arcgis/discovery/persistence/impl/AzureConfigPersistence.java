package com.esri.arcgis.discovery.persistence.impl;

import com.azure.core.util.BinaryData;
import com.azure.data.tables.TableClient;
import com.azure.data.tables.TableServiceClient;
import com.azure.data.tables.TableServiceClientBuilder;
import com.azure.data.tables.models.ListEntitiesOptions;
import com.azure.data.tables.models.TableEntity;
import com.azure.data.tables.models.TableEntityUpdateMode;
import com.azure.data.tables.models.TableErrorCode;
import com.azure.data.tables.models.TableServiceException;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobErrorCode;
import com.azure.storage.blob.models.BlobStorageException;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigFilter;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.persistence.ConfigPersistence;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnectionInfo;
import com.esri.arcgis.discovery.persistence.ExistsRequest;
import com.esri.arcgis.discovery.persistence.ExistsResponse;
import com.esri.arcgis.discovery.persistence.GetAllRequest;
import com.esri.arcgis.discovery.persistence.GetAllResponse;
import com.esri.arcgis.discovery.persistence.GetRequest;
import com.esri.arcgis.discovery.persistence.GetResponse;
import com.esri.arcgis.discovery.persistence.GetStreamRequest;
import com.esri.arcgis.discovery.persistence.GetStreamResponse;
import com.esri.arcgis.discovery.persistence.PersistenceException;
import com.esri.arcgis.discovery.persistence.PersistenceMessages;
import com.esri.arcgis.discovery.persistence.PersistenceUtil;
import com.esri.arcgis.discovery.persistence.PutRequest;
import com.esri.arcgis.discovery.persistence.PutResponse;
import com.esri.arcgis.discovery.persistence.PutStreamRequest;
import com.esri.arcgis.discovery.persistence.PutStreamResponse;
import com.esri.arcgis.discovery.persistence.RemoveRequest;
import com.esri.arcgis.discovery.persistence.RequestType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * An Azure based implementation of {@link ConfigPersistence} interface.
 * <p>
 * Entries are kept in an Azure table; item content longer than
 * <code>BINARY_THRESHOLD</code> bytes is kept in a blob container.
 */
public class AzureConfigPersistence implements ConfigPersistence {
	public final static String AZURE_CONN_STRING = "AZURE_CONN_STRING";
	private Logger logger = null;

	private TableServiceClient tableServiceClient = null;
	private BlobContainerClient blobContainerClient = null;
	private TableClient tableClient = null;
	private String namespace = null;

	private boolean connected = false;

	private final static String PROP_EMPTY = "";
	
	private final static Long BINARY_THRESHOLD = Long.valueOf(65536);

	// encoded string table, each entry is decoded on first use by decodeString
	private static final String[] STRING_TABLE;
	private static final String[] STRING_CACHE;

	static {
		String[] table = new String[56];
		int count = 0;
		String packed = "t\u0002lf2\u009e\u00d1\u0001R\u0009\u00de\u00b4\u00b6j\u00186Q\u0001\u00f6\u0015\u00ca<\u00f2\u00edr\u0015T\u0004\u00ee\u008d\u00cb\u0089\u0017\u00f1\u0014}\u009c\u0003\u00f7\u008e\u00a8\u001a:!z\u00ad\u009a\u00c9\u00d53\u00ecP\u00a2h<\u009a\u00a9-\u00c4\u00fd\u0002\"B,\u0005\u00ca\u00ffy\u0001R";
		int packedLength = packed.length();
		char chunkLength = 7;
		int index = -1;
		boolean lastPart = false;
		while (true) {
			index++;
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
				case 0: mask = 127; break;
				case 1: mask = 116; break;
				case 2: mask = 72; break;
				case 3: mask = 94; break;
				case 4: mask = 112; break;
				case 5: mask = 13; break;
				default: mask = 36; break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
				pos++;
			} while (pos < chars.length);
			table[count++] = new String(chars).intern();
			index += chunkLength;
			if (index < packedLength) {
				chunkLength = packed.charAt(index);
				continue;
			}
			if (lastPart)
				break;
			// the table continues in a second packed string
			lastPart = true;
			packed = "\u0099\u000b:\u0082\u0003\u001b\u00e6\u00e3\u0001R\u0009\u0005%\u00cdXwp\u00bc\u00c9K\u0007\u00e8\u0093\u00dbF\u00c8\u00c3Z\u0001R\u0004\u000e\u00f3\u00ea\u0017\u0004\u00ba\u001d^@\u0008\u0013\u000c\u00a0\u00d2\u00a1\u00d3\u00f4\u008c\u0004<\u00e7I\r\u0006a\u0097\u00e4\u00eb\u0019\u00e0\r\u00cc\u00bc\u007f\u00c4W\u001f\u0085\u00cb\u0082M\u00a3\u00f1c\u0006b\u0018\u0084\u001a\u0015\u00de\u000c\u0001T\u00afc\u00d9$<\u00cf]\u0097\u00bd\u00d0\u0009\u0007y\u00db\u00d3\u00ac\u0090\u0003\u00ed\u00db\u0004\u0091\u00d0\u0019s\u0001R\u0001R\u0009`\u00dbe\u0083f\u000f\u009a\"\u008b\u0015'\rO\u00cb\u00c5\u00d1\u00a2\u009c0\u009e\u0010\u00ebl\u00bd{\u00f4q2J\u00a8\u001f\u0001R\u0004!\u00bc\u000f\u00fe\u000b\u0003\u00bc\u007fo/\u0090\u0081\u0091}\u00bd\u00e1\u0001R\r5!@w\u00b0iy\u0005\u001d\u0094P\u00ca\u001d\u0001R\u0001R\u0007Y\u00dfb\u0091`\u0086\u000c\u0001R\u0001R\u0008\u0010\u00d5\u00c0\u00e9\u00ad\u00b4u`\n\u00dds\u00bd\u00c6\u009b\u00f7!!d%\u0001R\u0007\u001e\u007f!\u00c9\u009bk\u00e4\nR\u00d4L2\u00a5i\u00e6\u00f2\u009c_\u0005\u00a7U\u00ea\u0089\u0092\u0009\u0085?\u00d9\u001f\u00f1\u009chP\u00d5\u001a\u0012&\u007fM:\u00d5\u00c1\u00b0n \u00f2f6[\u00e8\u0015\u00ec\u00fa\u0007\u00c2\u00e20\u0011I}\u0009\u000cg\u008ac\u00b8@_\u000f\u00a0;zqm\u0004\u00f3\u00f0\u00b0\u00ef\u0011\u00ec\u00a2\u0006\u00c7\u0003y\u00e4\n\u0009\u000e)l\u0003\u00cc)?\u00a5\u0006g\u00e4\u000e\u00a8r\u001e\u0001R\u0005^\\\u00d5\u00a8u\u0009u\u0096\u0095.e/:\u001a\u00fc\u0001R\u0011o\u0087vc\r\u00ed%\u00981\\.&\u00e3\u00855\u0016&\u001d\u00bf,x\u00ef#U~\u000c\u00ab\u008cc\u00c7\n\u0085\u00fb3\u0093a\u00a9sT\u00d1\u0096[\u00c2\u00af\u00f4A\u00a7\u0001R4N\u001e\u00d5VKr\u007f\u00d3\u00a5\u009a\u00ca\u00d1\u00fa\u00f8Y;l\u00dcc\u000ba\u0018\u0010\u00ef\u00b3hv\u00e7\u00adj\u0087\u00b7+\u00e3\n\u00ae\u009d#K\u00a9\u0003\u0097WW\u001a^BD\u00db\u00e2\u008c/";
			packedLength = packed.length();
			chunkLength = 4;
			index = -1;
		}
		STRING_TABLE = table;
		STRING_CACHE = new String[56];
	}
	
		
	@Override
	public void connect(ConfigPersistenceConnectionInfo connectionInfo,
			Logger logger, String etcDir) throws PersistenceException {
		if (connected) {
			return;
		}
		long startTime = System.currentTimeMillis();
		try {
			this.logger = logger;
			// connectionInfo - user input for connection
			Properties connectionProps = parseConnectionParams(connectionInfo);

			if (connectionProps.containsKey(decodeString(-26736, -13768))) {
				this.namespace = connectionProps.getProperty(decodeString(-26736, -13768));
			} else {
				this.namespace = decodeString(-26723, 54);
			}
	
			// create client for connection
			String connectionString = buildConnectionString(connectionInfo);
			BlobServiceClient blobServiceClient;
			if (!connectionString.isEmpty()) {
				blobServiceClient = new BlobServiceClientBuilder().connectionString(connectionString).buildClient();
				tableServiceClient = new TableServiceClientBuilder().connectionString(connectionString).buildClient();
			} else {
				blobServiceClient = new BlobServiceClientBuilder().connectionString(decodeString(-26695, -31846)).buildClient();
				tableServiceClient = new TableServiceClientBuilder().connectionString(decodeString(-26695, -31846)).buildClient();
			}
			
			TableEntity namespaceInfo;
			try {
				namespaceInfo = tableServiceClient.getTableClient(decodeString(-26741, 19801)).getEntity(decodeString(-26742, 6331), namespace);
			} catch (TableServiceException ex) {
				if (ex.getValue().getErrorCode().equals(TableErrorCode.RESOURCE_NOT_FOUND))
					throw new PersistenceException(PersistenceMessages.AZURE_PERSISTENCE_NAMESPACE_NOT_FOUND.getMessage(namespace));
				throw new PersistenceException(ex.getMessage(), ex);
			}
			String containerName =namespaceInfo.getProperty(decodeString(-26740, -21349)).toString();
			blobContainerClient = blobServiceClient.getBlobContainerClient(containerName);

			String tableName = namespaceInfo.getProperty(decodeString(-26746, -2908)).toString();
			tableClient = tableServiceClient.getTableClient(tableName);
			connected = true;
		} catch (Exception ex) {
			String msg = PersistenceUtil.message(PersistenceMessages.AZURE_PERSISTENCE_CONNECT_FAILED.getMessage(System.currentTimeMillis() - startTime), ex);
			logThrowable(msg, ex);
			disconnect();
			throw new PersistenceException(msg, ex);
		}
	}

	@Override
	public void createSchema(ConfigPersistenceConnectionInfo configPersistenceConnectionInfo, Logger logger, String etcDir) throws PersistenceException {
		long begin = System.currentTimeMillis();
		String namespaceName = null;
		try {
			synchronized (AzureConfigPersistence.class) {
				Properties connectionProps = parseConnectionParams(configPersistenceConnectionInfo);
				namespaceName =decodeString(-26689, 10555);
				if (connectionProps.containsKey(decodeString(-26725, -32347)))
					namespaceName = connectionProps.getProperty(decodeString(-26736, -13768));
				String containerName =decodeString(-26728, -17111) + namespaceName;
				String connectionString = buildConnectionString(configPersistenceConnectionInfo);
				BlobServiceClient blobServiceClient;
				TableServiceClient tableServiceClient;
				if (!connectionString.isEmpty()) {
					blobServiceClient = new BlobServiceClientBuilder().connectionString(connectionString).buildClient();
					tableServiceClient = new TableServiceClientBuilder().connectionString(connectionString).buildClient();
				} else {
					blobServiceClient = new BlobServiceClientBuilder().connectionString(decodeString(-26730, -23924)).buildClient();
					tableServiceClient = new TableServiceClientBuilder().connectionString(decodeString(-26695, -31846)).buildClient();
				}

				// Create the table (if necessary)
				tableServiceClient.createTableIfNotExists(decodeString(-26741, 19801));
				try { // See if the namespace entry exists
					tableServiceClient.getTableClient(decodeString(-26741, 19801)).getEntity(decodeString(-26742, 6331), namespaceName);
					// No exception implies the NameSpace Already Exists
					throw new PersistenceException(PersistenceMessages.AZURE_PERSISTENCE_NAMESPACE_ALREADY_EXISTS.getMessage(namespaceName));
				} catch (TableServiceException ex) {
					if (!ex.getValue().getErrorCode().equals(TableErrorCode.RESOURCE_NOT_FOUND))
						throw new PersistenceException(ex.getMessage(), ex);
				}
				/*
				 * NameSpace Does Not Exist, so create container, if it does not exists
				 */
				// Getting containerClient
				BlobContainerClient blobContainerClient = blobServiceClient.getBlobContainerClient(containerName);
				if (!blobContainerClient.exists())
					blobServiceClient.createBlobContainer(containerName);
				// Now create table by namespaceName for data set
				String tableName = decodeString(-26691, 23993) + namespaceName.trim();
				tableServiceClient.createTableIfNotExists(tableName);

				TableEntity namespaceInfo = new TableEntity(decodeString(-26742, 6331), namespaceName);
				namespaceInfo.addProperty(decodeString(-26701, 18409), decodeString(-26731, 26110));
				namespaceInfo.addProperty(decodeString(-26720, 11030), tableName);
				namespaceInfo.addProperty(decodeString(-26749, 11610), containerName);
				tableServiceClient.getTableClient(decodeString(-26741, 19801)).upsertEntity(namespaceInfo);
				
				PersistenceUtil.logDebug(logger, PersistenceUtil.message(
						PersistenceMessages.AZURE_PERSISTENCE_CREATE_SCHEMA_SUCCEEDED
								.getMessage(namespaceName,
										System.currentTimeMillis() - begin)));
			}
		} catch (Exception ex) {
			String msg = PersistenceUtil
					.message(PersistenceMessages.AZURE_PERSISTENCE_CREATE_SCHEMA_FAILED
							.getMessage(namespaceName,
									System.currentTimeMillis() - begin),
							ex);
			PersistenceUtil.logThrowable(logger, msg, ex);
			throw new PersistenceException(msg, ex);
		}
	}

	@Override
	public void deleteSchema() throws PersistenceException {
		long start = System.currentTimeMillis();
		ensureConnected();
		
		try {
			synchronized (AzureConfigPersistence.class) {
				try {
					tableClient.deleteTable();
				} catch (TableServiceException ex) {
					if (!ex.getValue().getErrorCode().equals(TableErrorCode.TABLE_NOT_FOUND))
						throw new PersistenceException(ex.getMessage(), ex);
				}
				try {
					blobContainerClient.delete();
				} catch (BlobStorageException ex) {
					if (!ex.getErrorCode().equals(BlobErrorCode.CONTAINER_NOT_FOUND))
						throw new PersistenceException(ex.getMessage(), ex);
				}
				// namespace
				try {
					tableServiceClient.getTableClient(decodeString(-26735, 10175)).deleteEntity(decodeString(-26696, 5246), namespace);
				} catch (TableServiceException ex) {
					if (!ex.getValue().getErrorCode().equals(TableErrorCode.RESOURCE_NOT_FOUND))
						throw new PersistenceException(ex.getMessage(), ex);
				}
				logDebug(PersistenceMessages.AZURE_PERSISTENCE_CLEANUP_SUCCEEDED.getMessage(
						this.namespace, System.currentTimeMillis() - start));
			}
		} catch (Exception ex) {
			String msg = PersistenceUtil.message(
					PersistenceMessages.AZURE_PERSISTENCE_CLEANUP_FAILED
							.getMessage(this.namespace, System.currentTimeMillis() - start),
					ex);
			logThrowable(msg, ex);
			throw new PersistenceException(msg, ex);
		}
	}

	@Override
	public void run(String commandLine) throws PersistenceException {
	}

	@Override
	public void disconnect() throws PersistenceException {
		this.logger = null;
		this.blobContainerClient = null;
		this.tableClient = null;
		this.namespace = null;
		this.connected = false;
	}

	@Override
	public PutResponse put(PutRequest request) throws PersistenceException {
		long begin = System.currentTimeMillis();
		PersistenceUtil.validatePutRequest(request);
		ensureConnected();
		try {
			long creationTime = (new Date()).getTime();

			// ensure location of an item exists, create if it does not, simple
			// approach
			String[] containers = PersistenceUtil.getHierarchyOfContainers(request.getItem().getContainerName());
			ArrayUtils.reverse(containers);
			String eTag = PROP_EMPTY;
			// create container entries until one that already exists is found
			for (String containerPath : containers) {
				ExistsResponse response = exists(new ExistsRequest().setContainerName(containerPath).setType(RequestType.CONTAINER));
				if (response.exists()) {
					eTag = response.getETag();
					break;
				} else {
					HashMap<String, Object> properties = new HashMap<String, Object>();
					properties.put(decodeString(-26721, 8096), RequestType.CONTAINER.toString());
					properties.put(decodeString(-26745, -21144), eTag);
					properties.put(decodeString(-26738, 23530), creationTime);
					TableEntity entity = buildEntity(containerPath, null,
							RequestType.CONTAINER, properties);

					// in case of container, partition key = parent, rowKey = name
					tableClient.upsertEntity(entity);
				}
			}
			if (request.getType() == RequestType.ITEM) {
				eTag = String.valueOf(System.currentTimeMillis());
				ConfigItem itemToPersist = (ConfigItem) request.getItem();
				// expect content property as bytes (or typed to byte[])
				byte[] bytes = null;
				if (itemToPersist.hasContent())
					bytes = itemToPersist.getContent();
				if (bytes != null && bytes.length > BINARY_THRESHOLD) {
					String blobName = encodeBlobName(itemToPersist.getContainerName(), itemToPersist.getConfigItemName());
					BlobClient blobClient = blobContainerClient.getBlobClient(blobName);
					blobClient.upload(BinaryData.fromBytes(bytes), true);
	
					HashMap<String, Object> properties = new HashMap<String, Object>();
					properties.put(decodeString(-26721, 8096), RequestType.ITEM.toString());
					properties.put(decodeString(-26724, -30558), blobName);
					properties.put(decodeString(-26745, -21144), eTag);
					properties.put(decodeString(-26738, 23530), creationTime);
					
					TableEntity entity = buildEntity(itemToPersist.getContainerName(), 
							itemToPersist.getConfigItemName(), RequestType.ITEM, properties);
	
					tableClient.upsertEntityWithResponse(entity, TableEntityUpdateMode.REPLACE, null, null);
				} else {
					HashMap<String, Object> properties = new HashMap<String, Object>();
					properties.put(decodeString(-26721, 8096), RequestType.ITEM.toString());
					properties.put(decodeString(-26745, -21144), eTag);
	
					// small content is stored in the table entry itself
					if (bytes != null)
						properties.put(decodeString(-26699, -28080), bytes);
					properties.put(decodeString(-26738, 23530), creationTime);
	
					TableEntity entity = buildEntity(itemToPersist.getContainerName(), 
							itemToPersist.getConfigItemName(), RequestType.ITEM, properties);
	
					tableClient.upsertEntityWithResponse(entity, TableEntityUpdateMode.REPLACE, null, null);
				}
			}
			logDebug();
			return new PutResponse().setETag(eTag);
		} catch (Exception e) {
			String msg = PersistenceUtil.message(PersistenceMessages.AZURE_PERSISTENCE_PUT_FAILED
							.getMessage(System.currentTimeMillis() - begin), request, e);
			logThrowable(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	@Override
	public PutStreamResponse putAsStream(PutStreamRequest request) throws PersistenceException {
		long begin = System.currentTimeMillis();
		PersistenceUtil.validatePutStreamRequest(request);
		ensureConnected();
		
		try {
			long creationTime = (new Date()).getTime();
			String[] containers = PersistenceUtil.getHierarchyOfContainers(request.getContainerName());
			ArrayUtils.reverse(containers);
			String eTag = PROP_EMPTY;
			for (String containerPath : containers) {
				ExistsResponse response = exists(new ExistsRequest().setContainerName(containerPath).setType(RequestType.CONTAINER));
				if (response.exists()) {
					eTag = response.getETag();
					break;
				} else {
					HashMap<String, Object> properties = new HashMap<String, Object>();
					properties.put(decodeString(-26721, 8096), RequestType.CONTAINER.toString());
					properties.put(decodeString(-26745, -21144), eTag);
					properties.put(decodeString(-26738, 23530), creationTime);
					TableEntity entity = buildEntity(containerPath, null,
							RequestType.CONTAINER, properties);
					tableClient.upsertEntity(entity);
				}
			}
			
			eTag = String.valueOf(System.currentTimeMillis());

			String blobName = encodeBlobName(request.getContainerName(), request.getConfigItemName());
			BlobClient blobClient = blobContainerClient.getBlobClient(blobName);
			blobClient.upload(request.getInputStream(), request.getContentLength(), true);

			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put(decodeString(-26721, 8096), RequestType.ITEM.toString());
			properties.put(decodeString(-26724, -30558), blobName);
			properties.put(decodeString(-26745, -21144), eTag);
			properties.put(decodeString(-26738, 23530), creationTime);
			
			TableEntity entity = buildEntity(request.getContainerName(), 
					request.getConfigItemName(), RequestType.ITEM, properties);

			tableClient.upsertEntity(entity);
			logDebug();
			return new PutStreamResponse().setETag(eTag);

		} catch (Exception e) {
			String msg = PersistenceUtil.message(PersistenceMessages.AZURE_PERSISTENCE_PUT_FAILED
					.getMessage(System.currentTimeMillis() - begin), request, e);
			logThrowable(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	@Override
	public GetResponse get(GetRequest request) throws PersistenceException {
		// return item associated with this containerName + configItemName
		long begin = System.currentTimeMillis();
		PersistenceUtil.validateGetRequest(request);
		ensureConnected();
		
		try {
			GetResponse response = new GetResponse();
			response.setRequest(request);
			String partitionKey = partitionKey(request.getContainerName(),
					request.getConfigItemName(), request.getType());
			String rowKey = rowKey(request.getContainerName(),
					request.getConfigItemName(), request.getType());

			try {
				TableEntity entity = tableClient.getEntity(partitionKey, rowKey);
				response.setItem(entityToItem(entity));
			} catch (TableServiceException ex) {
				// okay if data does not exist
				if (ex.getValue().getErrorCode() == TableErrorCode.RESOURCE_NOT_FOUND)
					response.setItem(null);
				else
					throw ex;
			}

			logDebug();
			return response;
		} catch (Exception e) {
			String msg = PersistenceUtil.message(
					PersistenceMessages.AZURE_PERSISTENCE_GET_FAILED
							.getMessage(System.currentTimeMillis() - begin),
					request, e);

			logThrowable(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	@Override
	public GetStreamResponse getAsStream(GetStreamRequest request) throws PersistenceException {
		long begin = System.currentTimeMillis();
		PersistenceUtil.validateGetStreamRequest(request);
		ensureConnected();
		
		try {
			GetStreamResponse response = new GetStreamResponse();
			response.setRequest(request);
			
			String partitionKey = partitionKey(request.getContainerName(),
					request.getConfigItemName(), RequestType.ITEM);
			String rowKey = rowKey(request.getContainerName(),
					request.getConfigItemName(), RequestType.ITEM);
			
			TableEntity entity = tableClient.getEntity(partitionKey, rowKey);
			String blobName = (String) entity.getProperty(decodeString(-26724, -30558));
			if (blobName == null || blobName.isEmpty()) {
				byte[] bytes = ArrayUtils.nullToEmpty((byte[]) entity.getProperty(decodeString(-26699, -28080)));
				response.setContentLength(bytes.length);
				response.setInputStream(new ByteArrayInputStream(bytes));
			} else {
				BlobClient blobClient = blobContainerClient.getBlobClient(blobName);
				response.setInputStream(blobClient.openInputStream());
				response.setContentLength((int) blobClient.getProperties().getBlobSize());
			}

			logDebug();
			return response;
		} catch (Exception e) {
			String msg = PersistenceUtil.message(
					PersistenceMessages.AZURE_PERSISTENCE_GET_FAILED
							.getMessage(System.currentTimeMillis() - begin),
					request, e);

			logThrowable(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	@Override
	public GetAllResponse getAll(GetAllRequest request) throws PersistenceException {
		long begin = System.currentTimeMillis();
		PersistenceUtil.validateGetAllRequest(request);
		ensureConnected();
		
		try {
			GetAllResponse response = new GetAllResponse();
			response.setRequest(request);
			// build the query
			String filter = String
					.format(decodeString(-26697, -14888), decodeString(-26751, -28547),
							request.getContainerName().replace('/', '$').replace("'", "''"));

			ListEntitiesOptions options = new ListEntitiesOptions().setFilter(filter);
			if (!request.isContentRequired()) {
				List<String> properties = Arrays.asList(decodeString(-26751, -28547), 
						decodeString(-26752, -25625), decodeString(-26721, 8096), 
						decodeString(-26722, 16545));
				options.setSelect(properties);
			}
			ConfigFilter itemFilter = request.getFilter();  
			for (TableEntity entity : tableClient.listEntities(options, null, null)) {
				String type = (String) entity.getProperty(decodeString(-26721, 8096));
				RequestType requestType = RequestType.valueOf(type);
				String containerName = entity.getPartitionKey().replace('$', '/');
				String configItemName = entity.getRowKey().replace('$', '/');
			
				if (!StringUtils.equals(configItemName, PROP_EMPTY)) {
					if (itemFilter == null) {
						response.getItemsList().add(entityToItem(entity));
					} else if ((requestType == RequestType.CONTAINER) && request.getFilter().accept(joinPath(containerName, configItemName), null)
							|| (requestType == RequestType.ITEM && request.getFilter().accept(containerName, configItemName))) {
						response.getItemsList().add(entityToItem(entity));
					}
				}
			}
			
			logDebug();
			return response;
		} catch (Exception e) {
			String msg = PersistenceUtil
					.message(PersistenceMessages.AZURE_PERSISTENCE_GET_ALL_FAILED
							.getMessage(System.currentTimeMillis() - begin), request, e);

			logThrowable(msg, e);
			throw new PersistenceException(msg, e);
		}
	}
	
	@Override
	public boolean remove(RemoveRequest removeRequest) throws PersistenceException {
		long begin = System.currentTimeMillis();
		PersistenceUtil.validateRemoveRequest(removeRequest);
		ensureConnected();

		try {
			if (removeRequest.getType() == RequestType.CONTAINER) {
				String filter = String.format(
						decodeString(-26694, -8942), decodeString(-26690, -602),
						removeRequest.getContainerName().replace('/', '$').replace("'", "''"));
				ListEntitiesOptions options = new ListEntitiesOptions().setFilter(filter).setSelect(
						Arrays.asList(decodeString(-26751, -28547), decodeString(-26750, -3663), 
								decodeString(-26721, 8096), decodeString(-26698, 5493)));

				for (TableEntity entity : tableClient.listEntities(options, null, null)) {
					String type = (String) entity.getProperty(decodeString(-26721, 8096));
					if (StringUtils.equals(type, RequestType.CONTAINER.toString())) {
						String containerName = entity.getPartitionKey().replace('$', '/');
						String configItemName = entity.getRowKey().replace('$', '/');

						if (!configItemName.equals(PROP_EMPTY)) {
							String path = joinPath(containerName, configItemName);
							RemoveRequest childRequest = new RemoveRequest()
									.setType(RequestType.CONTAINER).setContainerName(path);
							
							// recursive call, removes the child container entry as well
							remove(childRequest);
						}
						continue;
					}
					if (entity.getProperties().get(decodeString(-26724, -30558)) != null) {
						String blobName = (String) entity.getProperty(decodeString(-26724, -30558));

						if (blobName != null) { // delete blob value
							BlobClient blobClient = blobContainerClient.getBlobClient(blobName);
							if (blobClient.exists())
								blobClient.delete();
						}
					}

					// delete non-container entry
					tableClient.deleteEntity(entity);
				}

				// delete actual container
				String partitionKey = partitionKey(removeRequest.getContainerName(),
						removeRequest.getConfigItemName(), RequestType.CONTAINER);
				String rowKey = rowKey(removeRequest.getContainerName(),
						removeRequest.getConfigItemName(), RequestType.CONTAINER);

				try {
					tableClient.deleteEntity(partitionKey, rowKey);
				} catch (TableServiceException e) {
					// ignored if the container entry does not exist
					if (e.getValue().getErrorCode() != TableErrorCode.RESOURCE_NOT_FOUND)
						throw e;
				}
			} else if (removeRequest.getType() == RequestType.ITEM) {
				// deleting the item (properties) and see if there is blob to delete
				String partitionKey = partitionKey(removeRequest.getContainerName(),
						removeRequest.getConfigItemName(), RequestType.ITEM);
				String rowKey = rowKey(removeRequest.getContainerName(),
						removeRequest.getConfigItemName(), RequestType.ITEM);

				try {
					TableEntity entity = tableClient.getEntity(partitionKey, rowKey);
					if (entity.getProperty(decodeString(-26724, -30558)) != null) { // delete blob value
						String blobName = (String) entity.getProperty(decodeString(-26724, -30558));
						if (blobName != null) {
							BlobClient blobClient = blobContainerClient.getBlobClient(blobName);
							if (blobClient.exists())
								blobClient.delete();
						}
					}
					tableClient.deleteEntity(entity);
				} catch (TableServiceException e) {
					// okay if data does not exist (already deleted)
					if (e.getValue().getErrorCode() != TableErrorCode.RESOURCE_NOT_FOUND)
						throw e;
				}
			}

			logDebug();
			return true;
		} catch (Exception e) {
			String msg = PersistenceUtil.message(
					PersistenceMessages.AZURE_PERSISTENCE_REMOVE_FAILED
							.getMessage(System.currentTimeMillis() - begin),
					removeRequest, e);
			logThrowable(msg, e);
			throw new PersistenceException(msg, e);
		}
	}
	
	@Override
	public ExistsResponse exists(ExistsRequest request)	throws PersistenceException {
		long begin = System.currentTimeMillis();
		PersistenceUtil.validateExistsRequest(request);
		ensureConnected();
		
		try {
			ExistsResponse response = new ExistsResponse();
			response.setRequest(request);
			response.setExists(false);

			String partitionKey = partitionKey(request.getContainerName(),
					request.getConfigItemName(), request.getType());
			String rowKey = rowKey(request.getContainerName(),
					request.getConfigItemName(), request.getType());

			try {
				TableEntity entity = tableClient.getEntity(partitionKey, rowKey);

				if (StringUtils.equals((String) entity.getProperty(decodeString(-26732, 19190)),
						request.getType().toString())) {
					response.setExists(true).setETag((String) entity.getProperty(decodeString(-26743, 30196)));
				}
			} catch (TableServiceException ex) {
				// okay if data does not exist
				if (ex.getValue().getErrorCode() != TableErrorCode.RESOURCE_NOT_FOUND)
					throw ex;
			}

			logDebug();
			return response;
		} catch (Exception e) {
			String msg = PersistenceUtil.message(
					PersistenceMessages.AZURE_PERSISTENCE_EXISTS_FAILED
							.getMessage(System.currentTimeMillis() - begin),
					request, e);

			logThrowable(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public String key() {
		return namespace;
	}

	@Override
	public String prettyString() {
		return namespace;
	}

	private synchronized void ensureConnected() throws PersistenceException {
		if (this.blobContainerClient == null || this.tableClient == null)
			throw new PersistenceException(decodeString(-26713, 10620));
	}

	// convert from Azure entity into AbstractItem
	private AbstractItem entityToItem(TableEntity entity) {
		Map<String, Object> properties = entity.getProperties();
		String eTag = (String) properties.get(decodeString(-26745, -21144));
		String blobName = (String) properties.get(decodeString(-26724, -30558)); 
		String containerName = entity.getPartitionKey().replace('$', '/');
		String configItemName = entity.getRowKey().replace('$', '/');
		byte[] content = properties.get(decodeString(-26734, 19579)) != null ? (byte[]) properties.get(decodeString(-26699, -28080)) : null;

		if (blobName != null && !blobName.isEmpty()) {
			BlobClient blobClient = blobContainerClient.getBlobClient(blobName);
			content = blobClient.downloadContent().toBytes();
		}

		if (RequestType.valueOf((String) properties.get(decodeString(-26721, 8096))) == RequestType.ITEM) {

			long creationTime = 0L;
			if (properties.get(decodeString(-26738, 23530)) != null)
				creationTime = (Long) properties
						.get(decodeString(-26738, 23530));

			return PersistenceUtil.createConfigItem(containerName, configItemName, content, eTag, creationTime);
		} else {
			// all other entities are containers
			String path = joinPath(containerName, configItemName);
			return PersistenceUtil.createContainer(path, eTag);
		}
	}

	private void logDebug(Object... items) {
		PersistenceUtil.logDebug(logger, PersistenceUtil.message(items));
	}

	private void logThrowable(String message, Throwable throwable) {
		PersistenceUtil.logThrowable(logger, message, throwable);
	}

	// builds Azure entity, provided reserved properties are provided as well
	private static TableEntity buildEntity(String containerName,
			String configItemName, RequestType type,
			HashMap<String, Object> properties) {
		String partitionKey = partitionKey(containerName, configItemName, type);
		String rowKey = rowKey(containerName, configItemName, type);

		TableEntity entity = new TableEntity(partitionKey, rowKey);

		for (Map.Entry<String, Object> entry : properties.entrySet())
			entity.addProperty(entry.getKey(), entry.getValue());

		return entity;
	}

	private static String partitionKey(String containerName,
			String configItemName, RequestType type) {
		if (type == RequestType.CONTAINER) {
			// PartitionKey = parent container
			String value = PersistenceUtil.getParentContainerName(containerName);
			if (StringUtils.isBlank(value))
				value = PROP_EMPTY;
			return value.replace('/', '$');
		} else
			return containerName.replace('/', '$');
	}

	private static String rowKey(String containerName, String configItemName,
			RequestType type) {
		if (type == RequestType.CONTAINER) {
			String name = containerName.substring(containerName
					.lastIndexOf("/") + 1);
			if (StringUtils.isBlank(name))
				name = PROP_EMPTY;
			return name.replace('/', '$');
		} else
			return configItemName.replace('/', '$');
	}

	private static String joinPath(String path, String child) {
		if (StringUtils.equals(path, PROP_EMPTY)
				&& StringUtils.equals(child, PROP_EMPTY))
			return "/"; // root
		if (StringUtils.equals(path, "/"))
			return "/" + child;
		return path + "/" + child;
	}

	// builds the blob name of an item
	private static String encodeBlobName(String containerName, String itemName)
			throws UnsupportedEncodingException {
		// Encode container parts
		String[] containerParts = containerName.split("/");
		for (int i = 0; i < containerParts.length; i++)
			containerParts[i] = URLEncoder.encode(containerParts[i], decodeString(-26717, -22368));

		// Combine the container and item names
		String blobName = StringUtils.join(containerParts, '/')
				+ "/" + URLEncoder.encode(itemName, decodeString(-26693, 19813));

		// Ensure the name is not too long. If it is, use a UUID instead
		if (blobName.getBytes(StandardCharsets.UTF_8).length > 1024)
			blobName = UUID.randomUUID().toString().replace("-", PROP_EMPTY);
		return blobName;
	}

	private static Properties parseConnectionParams(ConfigPersistenceConnectionInfo connectionInfo) throws IOException {
		Properties properties = new Properties();
		String connectionParams = connectionInfo.getConnectionParams().getString(decodeString(-26692, 9836));
		if (StringUtils.isBlank(connectionParams))
			throw new IllegalArgumentException(decodeString(-26715, -20975));

		connectionParams = connectionParams.replace(';', '\n');
		try (InputStream input = new ByteArrayInputStream(
				connectionParams.getBytes(StandardCharsets.ISO_8859_1))) {
			properties.load(input);
		}
		return properties;
	}

	// builds the Azure connection string from the name/value pairs of the
	// connection parameters
	private static String buildConnectionString(ConfigPersistenceConnectionInfo connectionInfo) {
		String connectionString = connectionInfo
				.getConnectionParams().getString(decodeString(-26714, -26303)); 
		if (connectionString != null && !connectionString.isEmpty()) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			for (String part : connectionString.split(";")) {
				int separatorIndex = part.indexOf('=');
				if (separatorIndex > 0)
					parameters.put(part.substring(0, separatorIndex), part
							.substring(separatorIndex + 1));
			}

			StringBuilder bld = new StringBuilder();

			Set<String> keys = parameters.keySet();
			for (String key : keys) {
				if (decodeString(-26736, -13768).equalsIgnoreCase(key))
					continue;
				if (bld.length() != 0)
					bld.append(';');
				bld.append(key);
				bld.append('=');
				bld.append(parameters.get(key));
			}
			return bld.toString();
		}
		return connectionString;
	}

	private static String decodeString(int id, int seed) {
		int index = (id ^ 0xffff9792) & 0xffff;
		if (STRING_CACHE[index] == null) {
			char[] chars = STRING_TABLE[index].toCharArray();
			int mask;
			switch (chars[0] & 0xff) {
			case 0: mask = 126; break;
			case 1: mask = 164; break;
			case 2: mask = 192; break;
			case 3: mask = 149; break;
			case 4: mask = 180; break;
			case 5: mask = 47; break;
			case 6: mask = 132; break;
			case 7: mask = 3; break;
			case 8: mask = 128; break;
			case 9: mask = 187; break;
			case 10: mask = 168; break;
			case 11: mask = 51; break;
			case 12: mask = 0; break;
			case 13: mask = 120; break;
			case 14: mask = 59; break;
			case 15: mask = 24; break;
			case 16: mask = 240; break;
			case 17: mask = 13; break;
			case 18: mask = 249; break;
			case 19: mask = 188; break;
			case 20: mask = 26; break;
			case 21: mask = 142; break;
			case 22: mask = 153; break;
			case 23: mask = 131; break;
			case 24: mask = 94; break;
			case 25: mask = 77; break;
			case 26: mask = 37; break;
			case 27: mask = 58; break;
			case 28: mask = 66; break;
			case 29: mask = 152; break;
			case 30: mask = 101; break;
			case 31: mask = 74; break;
			case 32: mask = 156; break;
			case 33: mask = 44; break;
			case 34: mask = 102; break;
			case 35: mask = 199; break;
			case 36: mask = 117; break;
			case 37: mask = 89; break;
			case 38: mask = 121; break;
			case 39: mask = 127; break;
			case 40: mask = 39; break;
			case 41: mask = 198; break;
			case 42: mask = 214; break;
			case 43: mask = 99; break;
			case 44: mask = 242; break;
			case 45: mask = 10; break;
			case 46: mask = 245; break;
			case 47: mask = 40; break;
			case 48: mask = 207; break;
			case 49: mask = 172; break;
			case 50: mask = 235; break;
			case 51: mask = 161; break;
			case 52: mask = 56; break;
			case 53: mask = 140; break;
			case 54: mask = 48; break;
			case 55: mask = 195; break;
			case 56: mask = 64; break;
			case 57: mask = 143; break;
			case 58: mask = 193; break;
			case 59: mask = 12; break;
			case 60: mask = 196; break;
			case 61: mask = 173; break;
			case 62: mask = 67; break;
			case 63: mask = 95; break;
			case 64: mask = 32; break;
			case 65: mask = 61; break;
			case 66: mask = 80; break;
			case 67: mask = 6; break;
			case 68: mask = 1; break;
			case 69: mask = 124; break;
			case 70: mask = 14; break;
			case 71: mask = 17; break;
			case 72: mask = 202; break;
			case 73: mask = 91; break;
			case 74: mask = 115; break;
			case 75: mask = 201; break;
			case 76: mask = 228; break;
			case 77: mask = 177; break;
			case 78: mask = 42; break;
			case 79: mask = 86; break;
			case 80: mask = 232; break;
			case 81: mask = 75; break;
			case 82: mask = 224; break;
			case 83: mask = 255; break;
			case 84: mask = 182; break;
			case 85: mask = 230; break;
			case 86: mask = 25; break;
			case 87: mask = 122; break;
			case 88: mask = 49; break;
			case 89: mask = 141; break;
			case 90: mask = 29; break;
			case 91: mask = 104; break;
			case 92: mask = 88; break;
			case 93: mask = 103; break;
			case 94: mask = 217; break;
			case 95: mask = 197; break;
			case 96: mask = 229; break;
			case 97: mask = 46; break;
			case 98: mask = 54; break;
			case 99: mask = 138; break;
			case 100: mask = 169; break;
			case 101: mask = 204; break;
			case 102: mask = 175; break;
			case 103: mask = 106; break;
			case 104: mask = 252; break;
			case 105: mask = 231; break;
			case 106: mask = 185; break;
			case 107: mask = 243; break;
			case 108: mask = 116; break;
			case 109: mask = 98; break;
			case 110: mask = 125; break;
			case 111: mask = 72; break;
			case 112: mask = 233; break;
			case 113: mask = 109; break;
			case 114: mask = 52; break;
			case 115: mask = 22; break;
			case 116: mask = 244; break;
			case 117: mask = 76; break;
			case 118: mask = 119; break;
			case 119: mask = 163; break;
			case 120: mask = 136; break;
			case 121: mask = 43; break;
			case 122: mask = 113; break;
			case 123: mask = 70; break;
			case 124: mask = 178; break;
			case 125: mask = 165; break;
			case 126: mask = 79; break;
			case 127: mask = 151; break;
			case 128: mask = 33; break;
			case 129: mask = 184; break;
			case 130: mask = 218; break;
			case 131: mask = 105; break;
			case 132: mask = 57; break;
			case 133: mask = 200; break;
			case 134: mask = 144; break;
			case 135: mask = 176; break;
			case 136: mask = 194; break;
			case 137: mask = 174; break;
			case 138: mask = 219; break;
			case 139: mask = 158; break;
			case 140: mask = 60; break;
			case 141: mask = 21; break;
			case 142: mask = 112; break;
			case 143: mask = 118; break;
			case 144: mask = 96; break;
			case 145: mask = 93; break;
			case 146: mask = 147; break;
			case 147: mask = 154; break;
			case 148: mask = 186; break;
			case 149: mask = 254; break;
			case 150: mask = 148; break;
			case 151: mask = 53; break;
			case 152: mask = 227; break;
			case 153: mask = 212; break;
			case 154: mask = 146; break;
			case 155: mask = 145; break;
			case 156: mask = 160; break;
			case 157: mask = 225; break;
			case 158: mask = 129; break;
			case 159: mask = 2; break;
			case 160: mask = 183; break;
			case 161: mask = 73; break;
			case 162: mask = 81; break;
			case 163: mask = 150; break;
			case 164: mask = 179; break;
			case 165: mask = 209; break;
			case 166: mask = 65; break;
			case 167: mask = 23; break;
			case 168: mask = 114; break;
			case 169: mask = 84; break;
			case 170: mask = 253; break;
			case 171: mask = 221; break;
			case 172: mask = 205; break;
			case 173: mask = 206; break;
			case 174: mask = 30; break;
			case 175: mask = 78; break;
			case 176: mask = 97; break;
			case 177: mask = 157; break;
			case 178: mask = 63; break;
			case 179: mask = 137; break;
			case 180: mask = 82; break;
			case 181: mask = 250; break;
			case 182: mask = 111; break;
			case 183: mask = 181; break;
			case 184: mask = 223; break;
			case 185: mask = 38; break;
			case 186: mask = 55; break;
			case 187: mask = 133; break;
			case 188: mask = 18; break;
			case 189: mask = 7; break;
			case 190: mask = 170; break;
			case 191: mask = 41; break;
			case 192: mask = 236; break;
			case 193: mask = 69; break;
			case 194: mask = 87; break;
			case 195: mask = 208; break;
			case 196: mask = 203; break;
			case 197: mask = 15; break;
			case 198: mask = 28; break;
			case 199: mask = 71; break;
			case 200: mask = 251; break;
			case 201: mask = 246; break;
			case 202: mask = 213; break;
			case 203: mask = 45; break;
			case 204: mask = 8; break;
			case 205: mask = 34; break;
			case 206: mask = 90; break;
			case 207: mask = 134; break;
			case 208: mask = 35; break;
			case 209: mask = 123; break;
			case 210: mask = 110; break;
			case 211: mask = 100; break;
			case 212: mask = 237; break;
			case 213: mask = 108; break;
			case 214: mask = 31; break;
			case 215: mask = 222; break;
			case 216: mask = 216; break;
			case 217: mask = 166; break;
			case 218: mask = 190; break;
			case 219: mask = 247; break;
			case 220: mask = 4; break;
			case 221: mask = 162; break;
			case 222: mask = 19; break;
			case 223: mask = 239; break;
			case 224: mask = 11; break;
			case 225: mask = 50; break;
			case 226: mask = 211; break;
			case 227: mask = 83; break;
			case 228: mask = 159; break;
			case 229: mask = 238; break;
			case 230: mask = 68; break;
			case 231: mask = 130; break;
			case 232: mask = 226; break;
			case 233: mask = 20; break;
			case 234: mask = 135; break;
			case 235: mask = 36; break;
			case 236: mask = 27; break;
			case 237: mask = 167; break;
			case 238: mask = 189; break;
			case 239: mask = 171; break;
			case 240: mask = 62; break;
			case 241: mask = 155; break;
			case 242: mask = 85; break;
			case 243: mask = 241; break;
			case 244: mask = 107; break;
			case 245: mask = 215; break;
			case 246: mask = 92; break;
			case 247: mask = 210; break;
			case 248: mask = 220; break;
			case 249: mask = 9; break;
			case 250: mask = 234; break;
			case 251: mask = 16; break;
			case 252: mask = 248; break;
			case 253: mask = 139; break;
			case 254: mask = 191; break;
			default: mask = 5; break;
			}
			int evenKey = (seed & 0xff) - mask;
			if (evenKey < 0)
				evenKey += 256;
			int oddKey = ((seed & 0xffff) >>> 8) - mask;
			if (oddKey < 0)
				oddKey += 256;
			for (int pos = 0; pos < chars.length; pos++) {
				if (pos % 2 == 0) {
					chars[pos] = (char) (chars[pos] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
				} else {
					chars[pos] = (char) (chars[pos] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
				}
			}
			STRING_CACHE[index] = new String(chars).intern();
		}
		return STRING_CACHE[index];
	}
}
