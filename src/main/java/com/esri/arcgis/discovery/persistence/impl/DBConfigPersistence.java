package com.esri.arcgis.discovery.persistence.impl;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigFilter;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.persistence.ConfigPersistence;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnectionInfo;
import com.esri.arcgis.discovery.persistence.Container;
import com.esri.arcgis.discovery.persistence.ExistsRequest;
import com.esri.arcgis.discovery.persistence.ExistsResponse;
import com.esri.arcgis.discovery.persistence.GetAllRequest;
import com.esri.arcgis.discovery.persistence.GetAllResponse;
import com.esri.arcgis.discovery.persistence.GetRequest;
import com.esri.arcgis.discovery.persistence.GetResponse;
import com.esri.arcgis.discovery.persistence.GetStreamRequest;
import com.esri.arcgis.discovery.persistence.GetStreamResponse;
import com.esri.arcgis.discovery.persistence.PersistenceException;
import com.esri.arcgis.discovery.persistence.PersistenceUtil;
import com.esri.arcgis.discovery.persistence.PutRequest;
import com.esri.arcgis.discovery.persistence.PutResponse;
import com.esri.arcgis.discovery.persistence.PutStreamRequest;
import com.esri.arcgis.discovery.persistence.PutStreamResponse;
import com.esri.arcgis.discovery.persistence.RemoveRequest;
import com.esri.arcgis.discovery.persistence.RequestType;
import com.esri.arcgis.discovery.util.Args;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DBConfigPersistence implements ConfigPersistence {
	public static final String DB_JDBC_URL = "DB_JDBC_URL";
	public static final String DB_USER_NAME = "DB_USER_NAME"; 
	public static final String DB_USER_PASSWORD = "DB_USER_PASSWORD"; 
	public static final String DB_DRIVER_NAME = "DB_DRIVER_NAME"; 
	
	private Connection connection = null;
	
	private String jdbcUrl = null;
	private String driverClassName = null; 
	private String userName = null;
	private String userPassword = null;
	
	private static Logger logger;	
	
	private static final String[] encodedStrings;

	// Unpacks the string table: each chunk is prefixed by its length and XOR-masked.
	static {
		String[] strings = new String[76];
		int count = 0;
		String packed = "\u00a5:\u0083\u0002\u00ec$\u00f7\u00f26-\u00a3S:-J\u00e6]w\u0098\u008abl\u0083\u00bb\u00b1Vo\u00d2\u001e\u0002Qc";
		int packedLength = packed.length();
		char chunkLength = '\u001d';
		int pos = -1;
		boolean lastPart = false;
		while (true) {
			pos++;
			char[] chunk = packed.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				int mask;
				switch (k % 7) {
				case 0: mask = 47; break;
				case 1: mask = 38; break;
				case 2: mask = 76; break;
				case 3: mask = 64; break;
				case 4: mask = 52; break;
				case 5: mask = 39; break;
				default: mask = 45; break;
				}
				chunk[k] = (char) (chunk[k] ^ mask);
				k++;
			} while (k < chunk.length);
			strings[count++] = new String(chunk).intern();
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			lastPart = true;
			packed = "\u00e4\u00c8@530\u00c69_\u00a7\u0019\u0088Y<\u000feG\u0081h\u00bdL\u00c69\u001eMf5f\u00fe\u00cf\u000e\u008cXM'\u0092r\u00f2q\u00d9\u00ae\u00c9\u00a9C\u0018\u0002\u0091E\u0004\u0004\u00b6-\u00f7\u0010+\u0018_\u00d8\u00b1\u008e\u00f6\u00a8\u0015I/\u00ae\u00a4\u0008\u00b0`\u000c\u00ad'+\u00a6\u00b7FA\u0090\u00e1\u008bt\u0016\u0007sN\u00ab\u00b5\u00db1\u00e8\u000c,\u00d6\u001f\u009c5\u00055\u00fcO\u0002\u00a5\u0003\u0004\u0087\u00b7]\u00d7=z\u001a\u00a1\u0085\u00e8itu.&\u0090\u00efo\u0083\u00e8\u00dbX\u0016|\u00a6E\u00fb\u00e1\u001b\u00a3<\u009b\r/\u00b4\u00e2\u00c7/\u00ff\u00a2\u00dd\u001dYF`!3Ro93\u00ff\u0099hx\"k\u00d1\u00cb\u0014*\u00df\u00ce\u00aa\u00cb\u00e5\u000e\u0010%\u00ca\u00d6&fL&\u00db\u00fb\u00ad\u0017Ta\u0005\u00b6\u00bb\u0015\u00de\u00b8\u000e\u0007\u00c3\u00da\u00b2\u0000\u00fc\u00e5q\u00f15\u00ec\u00eexZ\u0001\u0002\u000cW\u00afp\u00b3\u00d8\u00e0\u0088@\u00f8\u0095S\u00f11D\u0090~\u00f7\u0007y\u00cd]1\u00e3\u00aa9\u00ec\u0084\u00ae\u0085x\u00bb\u00de\u00a0cw\u00d7\u00e4\u0015\u00f2\u000bn\u00d6\u00eas\u00ed\u00b9l\u008d1Z\u00fagdz,k\u0002\u0095\u00b2\u00ce,\u00f4\u000c\u00b5\u00ae\u00c4\u00b8\u00b9}_EI\u0084^\u00e5\u0005\u0015%jM=\u0003*]\u000f\u0002e/\u0011\u00c2%\u0085\u00ce\u008ev7#J\u00ad\u0088\u00cb\u001f\u00f3\u00ad\u000e\u00d4\u00040\u00c9\n\u00b0\u0018\u00e1\n\u00c4+\u00ff\u00cdt\u0091\u0083\u00e1\u0018<\u00c9}\u001c\u00f6\u00adz\u00eb\u00ee\u00ac\u00fa\u00a4\u0015\u0009 \u0088\u00a90\u008c\u00b0P\u00f0.\u0007\u0002(R\u009aoP\u00b8\u0005\u0007\u00dc(ru\u0001\u0002\u000b\u0005\u00b3\u009a\u00b2\u001e8\u00e7\u0099\u0001|\u0017\n\u00dd\u00f3\u00b7\u00fe\u00c4\u009c\u00cbKR\u00f8\u000cF\u00f2\u00f2\u0085\u0004%@\u00dd\u00dd\u00e7\u00f5m\u000c\u0086\u00f5\u00f9\u0092\u0013\u00d57\u00da\u00133\u00b3]\u0005;<\u00ca\u00a6\u00e9\u0004I\u0017\u0084\u00c3\u0004\u000b/\u00cc\u00c4\u0007hN\u00c8\u00b5\u00b71e1\u0001M\u00ceo\u00054\u00c9\u00de\u0099SfA\u00b1V3a#A\u0000B\u00a7\u00ab%a\u00dc\u0008o\u00cb\u00d08 \u00a0\u0098\u00eaX\u008a\u00d2\u009d\u000e2nA\u00cb\u00ba\u00cb\u00d2<\u00e3!\u0015M\u00cdu\u0095\u0095$\u0012\u00d2\u00aa\u008d9\u00a7\u00a7\u00ab;\u00b9\u0084\u00c5\u00ec\u00c2\u00b0\u0009\u0003\u00a9\u00cd\u0014\u00004\u00c1`\u001c\u0001\u0002\u000c\u00a4d\u0013\u00f3C\u0014\u0000h\u00a2!#Q\u000c1)\u00a1Z\u0015!\u00ca\u00ce\u00fb\u00f5\u0008\u00cbC`\u00de\u00d0\u00f7!h\u0084[x\u00bcc\u0081\u00ecoR!\u00a9\u00d6I\u00a0\u0004RI\u00c1a]\u00ec]\u00e2\u000c`/l\u001a\u00f1\u00fd\u00d7\u001e\u00d6\u0090\u00cc3\u00ca\u00c4\u00bb\u008e#\u00b4\u00a3\u00a5\u00e4\u00b5 \u0092na'\u00e4\u00f3\u00bf\u0016\u0016A\u00e9_\u0090\u00d2\u0008,\u00d1Y\u0016\u0010T\u00a2\u00ae4\u0007\u00db\u0016\u009e\nTl\u00f8\u0005W,\u00af<V\u00b4\u00df7\u0087\u00cd\u00db\u009d\u00dc\u00c8!5\u00a1*\u00f4]\u009b\u0099\u008b*^\u00daj&\u00f57k\u00bcn\u00da\u00f7\u00f9\u0095\u0086\u00cc\r\u0093w]\n\u0019*\u00cb\u00a8x\u0000\u000cv%\u00bd\u0010\u0000\u00bcr\u00fah8\u0087\r\u00f4M\u00d955\u0088\u009eZ\u0010\u001c$\u00b9_m~m\u00b6f\u008aA\u00d6i\u0007\u0009\u0081\n\u0094Vz'N\u00f1\u00caH\u00fdz\u0005\u00b0^\u001aG\u0006\u0018+n\u00c8\u00aa\u00c52\u00b2\u0096SW\u00ed\u009d\u00e1\u00fcB\u00a3\u00b9#FO\u00c7z\u00a82\u000b:y}\u00eb\u00e2\u0013x\u00fc\u00f2\u00d0i\u000c\n\u009c{H5\u009cf\u00ea\u0019\u0001m\u00b1\u000c\u00a1\u00ca\u001du\u008f)\u00a4Ea\u00c0\u00fd#\u0007\u00dd\u00ef\u00a9b\u0010OW\u0007\u0003\u001f\u00a8\u0091n\u0089\u00db\u0017!\u000e\u0013\u0084\u00fe\u00f4\u00b5\u00e8~n\u00bb1\u0007+J\n&\u0005\u00c4\u00a0\u00bd\u0094\u00ee\u0006+\u00aa\u00c8t\u00acY\u0015\u00dd\u00b0g:\u00d7\u00d1Zl\u00a3Z\u0018]\u0083\u00f4\u00bfR\u0014\u00b8\u00fem\u00f2\u000f=\u00ed{\u009fd;\u00bf\u00031\n\u0083\u00dd\u00da\u00e3X 5\u00ed\u0091\u00f8\u00ae{\u00bf\u0019?P\u008d\u00fc\u001e\u00d2eEI\u00b3\u00d1\u00da\u00f1\u00d12\u00b9\u008d\u00dc\u001fz\u0009\u0006a_\u000c/\u0001-@\u00d2\u00ea\u00eat\u001e\u0006\u00d0\u00c7\u0010\u007f\u0099'S\u0093\u0088\u00c28\u001b\u008fp\u00da\u008f%\u00f4\u000f\u0011Hj\u00c1-OGY\u00cbs\u00b1\u001cI?\u00a1\rf\u00b2\u0004q\u00cf/\u00e0\u000b]D\u0006\u00a9y\u0095\u00e8\u0081\u008d1\r\u0011t:S-T\nl\u00ac!\\\u00e5\u00f5\u00b24\u0018\u00f6b\u0005\u0008\u00b7\u00c2_B\u0011\u00e0\u0095\u00c1\u00d8\u0006\u00b4&{h\u00a6\u00cc\u00aa\u0097\u00df\u00bc\u008b\u00f6\u000c]#5&tV9\u0092\u00ee\u00cb\u0095\u001e\u0018\\\u00f3s\u0014\u0009*\u00aamX~c\u00cf\u00a6\u0003\u00f19\u0010\u0083\\\u00d1Z\u001dz\u00e9\u0018<p*i\u0099J9\u0099\"\u00b6\u00c3\u00a1${\u00faS\u00ae=\u00a4\u008c\u009b\u0002#=\u000ej\u001bw\u00a9\u00b5\u009fS\u001d'\u00b86_#l\u0010\u001a\u008c\u00e6=351\u00f4~V\u00bd\u00b5\u000b>\u008b\u0095";
			packedLength = packed.length();
			chunkLength = '\u000e';
			pos = -1;
		}
		encodedStrings = strings;
	}

private static final String[] decodedStrings = new String[76];


	private static String containersTable = decodeString(-24912, -9027);
	private static String itemsTable = decodeString(-24882, 18531);
	
	private static String containerNameColumn = decodeString(-24836, 25427);
	private static String parentContainerColumn = decodeString(-24902, -20952);
	private static String configItemNameColumn = decodeString(-24911, -10181);
	private static String contentColumn = decodeString(-24888, -9260);
	private static String etagColumn = decodeString(-24909, -27084);

	@Override
	public void connect(ConfigPersistenceConnectionInfo connectionInfo,
						Logger logger, String etcDir) throws PersistenceException {	
		
		JSONObject connectionInfoObj = connectionInfo.getConnectionParams(); 
		Args.checkForNull(connectionInfoObj.getString(decodeString(-24892, 23953)));
		Args.checkForNull(connectionInfoObj.getString(decodeString(-24834, 11248)));
		Args.checkForNull(connectionInfoObj.getString(decodeString(-24879, -24007)));
		Args.checkForNull(connectionInfoObj.getString(decodeString(-24896, 15732)));
		this.logger = logger;
		
		jdbcUrl = connectionInfoObj.getString(decodeString(-24849, 3749)); 
		driverClassName = connectionInfoObj.getString(decodeString(-24901, 12466)); 
		userName = connectionInfoObj.getString(decodeString(-24889, 21693));
		userPassword = connectionInfoObj.getString(decodeString(-24842, -26275));
		try {
			Class.forName(driverClassName);
		}
		catch (Exception e) {
			throw new PersistenceException(decodeString(-24881, -12423) + driverClassName + decodeString(-24860, 7421) + e.getLocalizedMessage(), e);
		}
		try {
			connection = DriverManager.getConnection(jdbcUrl,
					userName, userPassword);
		}
		catch (Exception e) {
			throw new PersistenceException(decodeString(-24847, 28893) +  jdbcUrl + decodeString(-24848, 19242)
					 + e.getLocalizedMessage(), e);
		}
		
	}
	
	@Override
	public void createSchema(ConfigPersistenceConnectionInfo connectionInfo,
			Logger logger, String etcDir) throws PersistenceException {
		connect(connectionInfo, logger, etcDir);
		try {
			ensureSchema();
		}
		catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void deleteSchema() throws PersistenceException {
		run("DROP TABLE IF EXISTS " + itemsTable + ", " + containersTable);
	}

	@Override
	public void run(String queryStr) throws PersistenceException {
		this.verifyConnection();
		try (Statement stmt = connection.createStatement()) {
			stmt.execute(queryStr);
		}
		catch (SQLException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	private void ensureSchema() throws SQLException {

		Statement stmt = connection.createStatement();
		if (!tableExists(containersTable)) {
			stmt.execute("CREATE TABLE " + containersTable + " (" + containerNameColumn + " VARCHAR PRIMARY KEY, "
					+ parentContainerColumn + " VARCHAR, " + etagColumn + " VARCHAR)");
		}
		
		if (!tableExists(itemsTable)) {
			stmt.execute("CREATE TABLE " + itemsTable + " (" + containerNameColumn + " VARCHAR, "
					+ configItemNameColumn + " VARCHAR, " + contentColumn + " BYTEA, " + etagColumn + " VARCHAR, PRIMARY KEY ("
					+ containerNameColumn + ", " + configItemNameColumn + "))");
		}
		stmt.close();
	}

	private boolean tableExists(String tableName) throws SQLException {
		boolean exists = false;
		Statement stmt = connection.createStatement();
		ResultSet rs = stmt.executeQuery(decodeString(-24867, -13783) + tableName + "'");
		if (rs.next()) {
			if (rs.getInt(1) == 1) {
				exists = true;
			}
		}
		stmt.close();
		return exists;
	}

	@Override
	public void disconnect() throws PersistenceException {
		try {
			if (null != connection) {
				connection.close();
			}
		}
		catch (SQLException e) {
			//Ignore
		}
	}

	@Override
	public PutResponse put(PutRequest request) throws PersistenceException {
		this.verifyConnection();
		PersistenceUtil.validatePutRequest(request);
		AbstractItem item = request.getItem();		
		PreparedStatement insertContainerStmt = null;
		PreparedStatement insertItemStmt = null; 
		PreparedStatement updateContainerStmt = null;
		PreparedStatement updateItemStmt = null;
		Savepoint savepoint = null;
		
		// The ETag is the current time in milliseconds.
		String etag = String.valueOf(System.currentTimeMillis());
		String updateContainerSql = 
				decodeString(-24854, 5423) + containersTable + 
				decodeString(-24859, -826) + parentContainerColumn + 
				decodeString(-24894, -9949) + etagColumn + 
				decodeString(-24850, 6129) + containerNameColumn +
				decodeString(-24841, -12756);
		
		String updateItemSql = decodeString(-24887, -17463) + itemsTable +
				decodeString(-24851, 11660) + contentColumn +
				decodeString(-24886, -12735) + etagColumn +
				decodeString(-24910, 15407) + containerNameColumn +
				decodeString(-24853, 30483) + configItemNameColumn +
				decodeString(-24875, 7147);
		
		String insertContainerSql = decodeString(-24837, -3972) + containersTable +
				" (" +  containerNameColumn  + decodeString(-24844, 20896) +
				parentContainerColumn + decodeString(-24857, -25640) +  etagColumn +
				decodeString(-24861, -19360) + containersTable +
				decodeString(-24840, -6878) +  containerNameColumn
				+ decodeString(-24855, 26811);
		
		String insertItemSql = decodeString(-24864, -29707) + itemsTable +
				" (" +  containerNameColumn +
				decodeString(-24857, -25640) +  configItemNameColumn + 
				decodeString(-24857, -25640) + contentColumn +
				decodeString(-24857, -25640) + etagColumn +
				decodeString(-24865, 24965) + itemsTable +
				decodeString(-24876, 7750) + containerNameColumn +				
				decodeString(-24871, 14225) + configItemNameColumn +
				decodeString(-24877, 21344);
		
		String[] containerPaths = PersistenceUtil.getHierarchyOfContainers(item.getContainerName());
		try	{ 
			connection.setAutoCommit(false);
			savepoint = connection.setSavepoint();
			
			updateContainerStmt = connection.prepareStatement(updateContainerSql);
			
			updateItemStmt = connection.prepareStatement(updateItemSql);
			
			insertContainerStmt = connection.prepareStatement(insertContainerSql);						
			
			insertItemStmt = connection.prepareStatement(insertItemSql);			
			
			for (String containerPath : containerPaths) {
				
				String parentContainer = PersistenceUtil.getParentContainerName(containerPath);
				
				updateContainerStmt.setString(1, parentContainer);
				updateContainerStmt.setString(2, etag);
				updateContainerStmt.setString(3, containerPath);
				updateContainerStmt.addBatch();
								
				insertContainerStmt.setString(1, containerPath);
				insertContainerStmt.setString(2, parentContainer);
				insertContainerStmt.setString(3, etag);
				insertContainerStmt.setString(4, containerPath);
				insertContainerStmt.addBatch();
			}

			updateContainerStmt.executeBatch();
			
			insertContainerStmt.executeBatch();
			
			if (request.getType() == RequestType.ITEM) {
				ConfigItem configItem = (ConfigItem)item;
					byte[] content;
					if (configItem.getContent() == null) {
						content = "".getBytes();
					} else {
						content = configItem.getContent();
					}

					updateItemStmt.setBytes(1, content);
					updateItemStmt.setString(2, etag);
					updateItemStmt.setString(3, configItem.getContainerName());
					updateItemStmt.setString(4, configItem.getConfigItemName());
					updateItemStmt.execute();
					
					insertItemStmt.setString(1, configItem.getContainerName());
					insertItemStmt.setString(2, configItem.getConfigItemName());
					insertItemStmt.setBytes(3, content);
					insertItemStmt.setString(4, etag);
					insertItemStmt.setString(5, configItem.getContainerName());
					insertItemStmt.setString(6, configItem.getConfigItemName());
					insertItemStmt.execute(); 					
			}
			
			connection.commit();						
		}
		catch (Exception e)	{
			
			try	{
				if (null != connection){
					connection.rollback(savepoint);
				}
			}
			catch (SQLException e1) {
				throw new PersistenceException(decodeString(-24905, -11886) + e.getLocalizedMessage() + decodeString(-24893, 1920) + request, e);
			}			
			
			throw new PersistenceException(decodeString(-24870, 4067) + e.getLocalizedMessage() + decodeString(-24866, 28712) + request, e);
		}
		finally	{
			 try
			 {  if (null != insertContainerStmt) { insertContainerStmt.close(); }
			    if (null != insertItemStmt) { insertItemStmt.close(); }
			    if (null != updateContainerStmt) { updateContainerStmt.close(); }
			    if (null != updateItemStmt) { updateItemStmt.close(); }
			    connection.setAutoCommit(true);
			 }
			 catch (Exception e)
			 {
			 }					
		}
			
		return new PutResponse().setETag(etag);		
	}

	@Override
	public PutStreamResponse putAsStream(PutStreamRequest request)
			throws PersistenceException {
		PersistenceUtil.validatePutStreamRequest(request);
		ConfigItem item;
		try {
			item = PersistenceUtil.createConfigItem(request.getContainerName(), request.getConfigItemName(),
					request.getInputStream().readAllBytes(), null, System.currentTimeMillis());
		}
		catch (IOException e) {
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
		return new PutStreamResponse().setETag(put(new PutRequest().setType(RequestType.ITEM).setItem(item)).getETag());
	}
	
	@SuppressWarnings("unused")
	private PutResponse putWithoutETag(PutRequest request) throws PersistenceException {
		this.verifyConnection();
		PersistenceUtil.validatePutRequest(request);
		AbstractItem item = request.getItem();
		PreparedStatement insertContainerStmt = null;
		PreparedStatement insertItemStmt = null; 
		Savepoint savepoint = null;
		
		String insertContainerSql = decodeString(-24839, 17343) + containersTable +
				decodeString(-24873, -18558);		

		String insertItemSql = decodeString(-24906, 18680) + itemsTable +
				decodeString(-24835, 29652);
	
		String[] containerPaths = PersistenceUtil.getHierarchyOfContainers(item.getContainerName());
		try	{ 
			connection.setAutoCommit(false);
			savepoint = connection.setSavepoint();
			
			insertContainerStmt = connection.prepareStatement(insertContainerSql);	
			
			insertItemStmt = connection.prepareStatement(insertItemSql);	
			
			for (String containerPath : containerPaths) {
				insertContainerStmt.setString(1, containerPath);
				insertContainerStmt.setString(2, PersistenceUtil.getParentContainerName(containerPath));
				insertContainerStmt.addBatch();
			}

			insertContainerStmt.executeBatch();	
			
			if (request.getType() == RequestType.ITEM) {
				
					ConfigItem configItem = (ConfigItem)item;

					insertItemStmt.setString(1, configItem.getContainerName());
					insertItemStmt.setString(2, configItem.getConfigItemName()); 
					insertItemStmt.setBytes(3, configItem.getContent());
					insertItemStmt.execute();						
			}
			
			connection.commit();						
		}
		catch (Exception e)	{
			try	{
				if (null != connection){
					connection.rollback(savepoint);
				}
			}
			catch (SQLException e1) {
				throw new PersistenceException(decodeString(-24858, 26297) + e.getLocalizedMessage() + decodeString(-24866, 28712) + request, e);
			}				
			throw new PersistenceException(decodeString(-24869, -26564) + e.getLocalizedMessage() + decodeString(-24866, 28712) + request, e);
		}
		finally	{
			 try { if (null != insertContainerStmt) { insertContainerStmt.close(); }
			       if (null != insertItemStmt) { insertItemStmt.close(); }
					  connection.setAutoCommit(true);
			}catch (Exception e){ }					
		}
			
		return new PutResponse();
	}	
	
	@Override
	public GetResponse get(GetRequest request) throws PersistenceException {
		this.verifyConnection();
		PersistenceUtil.validateGetRequest(request);

		ConfigItem configItem;
		Container container;
		GetResponse getResponse = new GetResponse();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			if (request.getType().equals(RequestType.CONTAINER)) {
				stmt = connection.prepareStatement(decodeString(-24843, -2132) + containersTable +
						decodeString(-24876, 7750) + containerNameColumn + decodeString(-24838, -26765));
				stmt.setString(1, request.getContainerName());
				rs = stmt.executeQuery();

				if (rs.next()) {
					container = new Container();		
					container.setContainerName(request.getContainerName());
					
					getResponse.setItem(container);
				}
			}
			else if (request.getType().equals(RequestType.ITEM)) {
				
				stmt = connection.prepareStatement(decodeString(-24845, 27223) + itemsTable +
						decodeString(-24876, 7750) + containerNameColumn + decodeString(-24878, -456)
						+ decodeString(-24908, 22928) + configItemNameColumn + decodeString(-24878, -456));
				stmt.setString(1, request.getContainerName());
				stmt.setString(2, request.getConfigItemName());
				rs = stmt.executeQuery();

				if (rs.next()) {
					configItem = new ConfigItem();		
					configItem.setContainerName(rs.getString(containerNameColumn));
					configItem.setConfigItemName(rs.getString(configItemNameColumn));
					configItem.setContent(rs.getBytes(contentColumn));
					configItem.setETag(rs.getString(etagColumn));
					
					getResponse.setItem(configItem);
				}
			}		
		}
		catch (Exception e) {
			throw new PersistenceException(decodeString(-24862, -25460) + e.getLocalizedMessage() + decodeString(-24866, 28712) + request, e);
		}
		finally		 {
			 try {  if (null != rs) { rs.close(); }
			 	    if (null != stmt) { stmt.close(); }
			 }
			 catch (Exception e) { }					
		}
		return getResponse;
	}

	@Override
	public GetStreamResponse getAsStream(GetStreamRequest request)
			throws PersistenceException {
		PersistenceUtil.validateGetStreamRequest(request);
		AbstractItem item = get(new GetRequest().setType(RequestType.ITEM).setContainerName(request.getContainerName())
				.setConfigItemName(request.getConfigItemName())).getItem();
		if (null == item) {
			throw new PersistenceException("No such item: " + request);
		}
		byte[] content = ((ConfigItem) item).getContent();
		return new GetStreamResponse().setRequest(request).setInputStream(new ByteArrayInputStream(content))
				.setContentLength(content.length);
	}

	@Override
	public GetAllResponse getAll(final GetAllRequest request)
			throws PersistenceException {
		this.verifyConnection();
		PersistenceUtil.validateGetAllRequest(request);
		
		final GetAllResponse allResponse = new GetAllResponse();
		final List<AbstractItem> items = new ArrayList<AbstractItem>();
		Container container = null;
		ConfigItem configItem = null;
		PreparedStatement stmt = null;
		PreparedStatement cstmt = null;
		ResultSet rs = null;
		
		try {
			//First get all child containers
			cstmt = connection.prepareStatement(decodeString(-24845, 27223) + containersTable +
					decodeString(-24876, 7750) + parentContainerColumn + decodeString(-24878, -456));
			cstmt.setString(1, request.getContainerName());
			rs = cstmt.executeQuery();
	
			while (rs.next()) {
				container = new Container();
				container.setContainerName(rs.getString(containerNameColumn));
				items.add(container);
			}
			
			rs.close();
			
			//Then get all child items
			stmt = connection.prepareStatement(decodeString(-24845, 27223) + itemsTable +			
					decodeString(-24876, 7750) + containerNameColumn + decodeString(-24878, -456));
			stmt.setString(1, request.getContainerName());
			rs = stmt.executeQuery();			

			final ConfigFilter filter = request.getFilter();
			
			while (rs.next()) {
				
				final String containerName = rs.getString(containerNameColumn); 
				final String configItemName = rs.getString(configItemNameColumn);
				final byte[] content = rs.getBytes(contentColumn);
				
				if (null != filter) {
					if (filter.accept(containerName, configItemName)) {
						configItem = new ConfigItem();
						configItem.setContainerName(containerName);
						configItem.setConfigItemName(configItemName);
						configItem.setContent(content);		 
						
						items.add(configItem);
					}
				}
				else {
					configItem = new ConfigItem();
					configItem.setContainerName(containerName);
					configItem.setConfigItemName(configItemName);
					configItem.setContent(content);		 
					
					items.add(configItem);
				}
			}				
			allResponse.setItemsList(items);
		}
		catch (Exception e) {
			throw new PersistenceException(decodeString(-24895, 24520) + e.getLocalizedMessage() + decodeString(-24866, 28712) + request, e);
		}
		finally		 {
			 try {  if (null != rs) { rs.close(); }
			 		if (null != stmt) { stmt.close(); }
			 		if (null != cstmt) { cstmt.close(); }
			 }
			 catch (Exception e) { }					
		}
		return allResponse;
	}

	@Override
	public boolean remove(RemoveRequest request) throws PersistenceException {
		this.verifyConnection();
		PersistenceUtil.validateRemoveRequest(request);
		PreparedStatement stmt = null;
		Savepoint savepoint = null;
		try {
			connection.setAutoCommit(false);
			savepoint = connection.setSavepoint();

			if (request.getType().equals(RequestType.CONTAINER)) {
				// the name is matched as it is, its pattern characters escaped
				String namePattern = request.getContainerName().replaceAll("[\\\\.^$|?*+()\\[\\]{}]", "\\\\$0");
				stmt = connection.prepareStatement(decodeString(-24890, -4850) + itemsTable + 
								decodeString(-24876, 7750) + containerNameColumn + decodeString(-24891, 21313) +
								decodeString(-24903, -28945));
				stmt.setString(1, namePattern);
				stmt.execute();
				stmt.close();

				stmt = connection.prepareStatement(decodeString(-24880, -11992) + containersTable +
						decodeString(-24876, 7750) + containerNameColumn + decodeString(-24904, 20828) + 
						decodeString(-24856, -13651));
				stmt.setString(1, namePattern);
				stmt.execute();
			}
			else if (request.getType().equals(RequestType.ITEM)) {

				//If ConfigItem, query items table with ConfigItem name
				stmt = connection.prepareStatement(decodeString(-24880, -11992) + itemsTable +
						decodeString(-24876, 7750) + containerNameColumn + decodeString(-24878, -456) + 
						decodeString(-24833, 17441) + 
						configItemNameColumn + decodeString(-24878, -456));
				stmt.setString(1, request.getContainerName());
				stmt.setString(2, request.getConfigItemName());
				stmt.execute();
			}			
			connection.commit();
		}
		catch (Exception e) {
			try	{
				if (null != connection) {
					connection.rollback(savepoint);
				}
			}
			catch (Exception e1) {
				throw new PersistenceException(decodeString(-24907, 25850) + e.getLocalizedMessage() + decodeString(-24866, 28712) + request, e);
			}					
			throw new PersistenceException(decodeString(-24884, -30951) + e.getLocalizedMessage() + decodeString(-24866, 28712) + request, e);
		}
		finally	{
			 try {  if (null != stmt) { stmt.close(); }
			 		connection.setAutoCommit(true);
			 }
			 catch (Exception e) { }					
		}

		return true;
	}

	@Override
	public ExistsResponse exists(ExistsRequest request)
			throws PersistenceException {
		this.verifyConnection();
		PersistenceUtil.validateExistsRequest(request);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ExistsResponse response = new ExistsResponse();

		try {
			if (request.getType().equals(RequestType.CONTAINER)) {				
				
				stmt = connection.prepareStatement(decodeString(-24883, -2621) + containersTable +
						decodeString(-24876, 7750) + containerNameColumn + decodeString(-24878, -456));
				stmt.setString(1, request.getContainerName());
				rs = stmt.executeQuery();
									
				if (rs.next()) {
					int count = rs.getInt(1);
				
					if (count > 0) {
						response.setExists(true);
					}
				}			
			}
			else if (request.getType().equals(RequestType.ITEM)) {
					//If ConfigItem, query items table with ConfigItem name
					stmt = connection.prepareStatement(decodeString(-24874, 26345) + itemsTable +
							decodeString(-24876, 7750) + containerNameColumn + decodeString(-24878, -456) + 
							decodeString(-24833, 17441) +
							configItemNameColumn + decodeString(-24878, -456));
					stmt.setString(1, request.getContainerName());
					stmt.setString(2, request.getConfigItemName());
					rs = stmt.executeQuery();		
					
					if (rs.next()) {
						int count = rs.getInt(1);
					
						if (count > 0) {
							response.setExists(true);
						}
					}			
				}
		}
		catch (Exception e) {
			throw new PersistenceException(decodeString(-24846, -29823) + e.getLocalizedMessage() + decodeString(-24866, 28712) + request, e);
		}
		finally		 {
			 try {  if (null != rs) { rs.close(); }
			   	   if (null != stmt) { stmt.close();}
			   	   
			 }
			 catch (Exception e) { }					
		}

		return response;
	}

	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public String key() {
		return jdbcUrl;
	}
	
	@Override
	public String prettyString() {
		return jdbcUrl;
	}
	
	private void verifyConnection() throws PersistenceException {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.executeQuery(decodeString(-24868, -7038)).close();
			stmt.close();
		}
		catch (SQLException e) {
			try {
				if (null != stmt) { stmt.close(); }
				connection.close();
			}
			catch (SQLException e1) { }
			try {
				connection = DriverManager.getConnection(jdbcUrl, userName, userPassword);  
			}	
			catch (SQLException e1) {
				throw new PersistenceException(decodeString(-24885, -13858) + jdbcUrl + " " + e1.getLocalizedMessage(), e1);	
			}
		}
	}	

	private static String decodeString(int encryptKey, int decryptKey) {
              int stringIndex = (encryptKey ^ 0xFFFF9EF1) & 0x0000FFFF;

              if (decodedStrings[stringIndex] == null) {
                        char[] xChars = encodedStrings[stringIndex].toCharArray();

                        int xH;

                        switch ((int) xChars[0] & 0xFF) {

case 0: xH = 0; break;
case 1: xH = 243; break;
case 2: xH = 5; break;
case 3: xH = 50; break;
case 4: xH = 29; break;
case 5: xH = 219; break;
case 6: xH = 82; break;
case 7: xH = 157; break;
case 8: xH = 51; break;
case 9: xH = 1; break;
case 10: xH = 141; break;
case 11: xH = 113; break;
case 12: xH = 233; break;
case 13: xH = 54; break;
case 14: xH = 131; break;
case 15: xH = 228; break;
case 16: xH = 171; break;
case 17: xH = 222; break;
case 18: xH = 217; break;
case 19: xH = 41; break;
case 20: xH = 44; break;
case 21: xH = 64; break;
case 22: xH = 36; break;
case 23: xH = 57; break;
case 24: xH = 7; break;
case 25: xH = 84; break;
case 26: xH = 42; break;
case 27: xH = 47; break;
case 28: xH = 146; break;
case 29: xH = 112; break;
case 30: xH = 149; break;
case 31: xH = 153; break;
case 32: xH = 158; break;
case 33: xH = 224; break;
case 34: xH = 56; break;
case 35: xH = 76; break;
case 36: xH = 231; break;
case 37: xH = 92; break;
case 38: xH = 207; break;
case 39: xH = 137; break;
case 40: xH = 132; break;
case 41: xH = 178; break;
case 42: xH = 55; break;
case 43: xH = 33; break;
case 44: xH = 133; break;
case 45: xH = 183; break;
case 46: xH = 116; break;
case 47: xH = 96; break;
case 48: xH = 121; break;
case 49: xH = 108; break;
case 50: xH = 189; break;
case 51: xH = 253; break;
case 52: xH = 165; break;
case 53: xH = 227; break;
case 54: xH = 18; break;
case 55: xH = 74; break;
case 56: xH = 147; break;
case 57: xH = 81; break;
case 58: xH = 172; break;
case 59: xH = 206; break;
case 60: xH = 40; break;
case 61: xH = 109; break;
case 62: xH = 125; break;
case 63: xH = 247; break;
case 64: xH = 246; break;
case 65: xH = 63; break;
case 66: xH = 173; break;
case 67: xH = 130; break;
case 68: xH = 179; break;
case 69: xH = 177; break;
case 70: xH = 159; break;
case 71: xH = 223; break;
case 72: xH = 167; break;
case 73: xH = 208; break;
case 74: xH = 114; break;
case 75: xH = 31; break;
case 76: xH = 43; break;
case 77: xH = 52; break;
case 78: xH = 127; break;
case 79: xH = 13; break;
case 80: xH = 8; break;
case 81: xH = 204; break;
case 82: xH = 75; break;
case 83: xH = 225; break;
case 84: xH = 182; break;
case 85: xH = 95; break;
case 86: xH = 203; break;
case 87: xH = 72; break;
case 88: xH = 255; break;
case 89: xH = 186; break;
case 90: xH = 90; break;
case 91: xH = 241; break;
case 92: xH = 166; break;
case 93: xH = 10; break;
case 94: xH = 249; break;
case 95: xH = 213; break;
case 96: xH = 78; break;
case 97: xH = 124; break;
case 98: xH = 184; break;
case 99: xH = 17; break;
case 100: xH = 150; break;
case 101: xH = 123; break;
case 102: xH = 242; break;
case 103: xH = 185; break;
case 104: xH = 20; break;
case 105: xH = 12; break;
case 106: xH = 234; break;
case 107: xH = 30; break;
case 108: xH = 122; break;
case 109: xH = 151; break;
case 110: xH = 88; break;
case 111: xH = 106; break;
case 112: xH = 251; break;
case 113: xH = 49; break;
case 114: xH = 221; break;
case 115: xH = 148; break;
case 116: xH = 60; break;
case 117: xH = 53; break;
case 118: xH = 126; break;
case 119: xH = 23; break;
case 120: xH = 196; break;
case 121: xH = 80; break;
case 122: xH = 139; break;
case 123: xH = 91; break;
case 124: xH = 73; break;
case 125: xH = 180; break;
case 126: xH = 230; break;
case 127: xH = 198; break;
case 128: xH = 145; break;
case 129: xH = 115; break;
case 130: xH = 212; break;
case 131: xH = 22; break;
case 132: xH = 211; break;
case 133: xH = 168; break;
case 134: xH = 32; break;
case 135: xH = 100; break;
case 136: xH = 87; break;
case 137: xH = 143; break;
case 138: xH = 254; break;
case 139: xH = 97; break;
case 140: xH = 65; break;
case 141: xH = 39; break;
case 142: xH = 68; break;
case 143: xH = 62; break;
case 144: xH = 152; break;
case 145: xH = 118; break;
case 146: xH = 200; break;
case 147: xH = 105; break;
case 148: xH = 38; break;
case 149: xH = 19; break;
case 150: xH = 197; break;
case 151: xH = 102; break;
case 152: xH = 45; break;
case 153: xH = 104; break;
case 154: xH = 175; break;
case 155: xH = 176; break;
case 156: xH = 101; break;
case 157: xH = 190; break;
case 158: xH = 11; break;
case 159: xH = 129; break;
case 160: xH = 169; break;
case 161: xH = 119; break;
case 162: xH = 135; break;
case 163: xH = 188; break;
case 164: xH = 136; break;
case 165: xH = 110; break;
case 166: xH = 160; break;
case 167: xH = 3; break;
case 168: xH = 235; break;
case 169: xH = 59; break;
case 170: xH = 144; break;
case 171: xH = 142; break;
case 172: xH = 163; break;
case 173: xH = 202; break;
case 174: xH = 48; break;
case 175: xH = 226; break;
case 176: xH = 83; break;
case 177: xH = 170; break;
case 178: xH = 140; break;
case 179: xH = 89; break;
case 180: xH = 192; break;
case 181: xH = 70; break;
case 182: xH = 26; break;
case 183: xH = 67; break;
case 184: xH = 9; break;
case 185: xH = 220; break;
case 186: xH = 154; break;
case 187: xH = 229; break;
case 188: xH = 93; break;
case 189: xH = 103; break;
case 190: xH = 14; break;
case 191: xH = 162; break;
case 192: xH = 240; break;
case 193: xH = 174; break;
case 194: xH = 86; break;
case 195: xH = 79; break;
case 196: xH = 187; break;
case 197: xH = 6; break;
case 198: xH = 164; break;
case 199: xH = 37; break;
case 200: xH = 2; break;
case 201: xH = 156; break;
case 202: xH = 209; break;
case 203: xH = 191; break;
case 204: xH = 214; break;
case 205: xH = 193; break;
case 206: xH = 199; break;
case 207: xH = 245; break;
case 208: xH = 201; break;
case 209: xH = 61; break;
case 210: xH = 98; break;
case 211: xH = 58; break;
case 212: xH = 232; break;
case 213: xH = 21; break;
case 214: xH = 155; break;
case 215: xH = 99; break;
case 216: xH = 138; break;
case 217: xH = 111; break;
case 218: xH = 120; break;
case 219: xH = 66; break;
case 220: xH = 35; break;
case 221: xH = 27; break;
case 222: xH = 94; break;
case 223: xH = 107; break;
case 224: xH = 195; break;
case 225: xH = 15; break;
case 226: xH = 238; break;
case 227: xH = 210; break;
case 228: xH = 69; break;
case 229: xH = 248; break;
case 230: xH = 77; break;
case 231: xH = 46; break;
case 232: xH = 205; break;
case 233: xH = 194; break;
case 234: xH = 216; break;
case 235: xH = 4; break;
case 236: xH = 237; break;
case 237: xH = 250; break;
case 238: xH = 71; break;
case 239: xH = 218; break;
case 240: xH = 134; break;
case 241: xH = 161; break;
case 242: xH = 34; break;
case 243: xH = 85; break;
case 244: xH = 181; break;
case 245: xH = 25; break;
case 246: xH = 24; break;
case 247: xH = 244; break;
case 248: xH = 239; break;
case 249: xH = 117; break;
case 250: xH = 236; break;
case 251: xH = 215; break;
case 252: xH = 128; break;
case 253: xH = 28; break;
case 254: xH = 16; break;

			default: xH = 252; break;

			}

int tmpDKeyL = decryptKey & 0x000000FF;
if (tmpDKeyL < xH) tmpDKeyL+=256;
tmpDKeyL -= xH;

decryptKey = ((decryptKey & 0x0000FFFF) >>> 8);
if (decryptKey < xH) decryptKey+=256;
decryptKey -= xH;

for (int i=0; i<xChars.length; i++) {
if (i % 2 == 0) {
xChars[i] ^= tmpDKeyL;
tmpDKeyL = ((tmpDKeyL>>>3) | (tmpDKeyL<<5)) ^ (int) xChars[i];
} else {
xChars[i] ^= decryptKey;
decryptKey = ((decryptKey>>>3) | (decryptKey<<5)) ^ (int) xChars[i];
}
tmpDKeyL &= 0xFF;
decryptKey &= 0xFF;
}

decodedStrings[stringIndex] = new String(xChars).intern();
}

return decodedStrings[stringIndex];

}
}
