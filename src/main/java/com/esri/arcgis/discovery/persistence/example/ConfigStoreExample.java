/*
 * Command-line tool that builds the Azure store when the file's type is AZURE and the database
 * store for any other value, missing included, then runs one command. createSchema runs without
 * connect and is followed by disconnect; every other command connects, goes through call and
 * disconnects. Usage errors exit with 2, a PersistenceException with 1 after printing its message.
 */
package com.esri.arcgis.discovery.persistence.example;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.persistence.ConfigPersistence;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnectionInfo;
import com.esri.arcgis.discovery.persistence.ExistsRequest;
import com.esri.arcgis.discovery.persistence.GetAllRequest;
import com.esri.arcgis.discovery.persistence.GetRequest;
import com.esri.arcgis.discovery.persistence.GetStreamRequest;
import com.esri.arcgis.discovery.persistence.PersistenceException;
import com.esri.arcgis.discovery.persistence.PersistenceUtil;
import com.esri.arcgis.discovery.persistence.PutRequest;
import com.esri.arcgis.discovery.persistence.PutStreamRequest;
import com.esri.arcgis.discovery.persistence.RemoveRequest;
import com.esri.arcgis.discovery.persistence.RequestType;
import com.esri.arcgis.discovery.persistence.impl.AzureConfigPersistence;
import com.esri.arcgis.discovery.persistence.impl.DBConfigPersistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Does the part of the host server that loads a store: reads a connection file, creates the
 * store it names, connects it and makes one call.
 */
public class ConfigStoreExample {
	private static final String USAGE = "usage: ConfigStoreExample CONNECTION_FILE COMMAND\n"
			+ "  the file is JSON: \"type\" DB or AZURE, and that store's connection parameters\n"
			+ "  commands: createSchema | deleteSchema | put CONTAINER [ITEM FILE] | putStream CONTAINER ITEM FILE\n"
			+ "            get CONTAINER [ITEM] | getStream CONTAINER ITEM | list CONTAINER\n"
			+ "            exists CONTAINER [ITEM] | remove CONTAINER [ITEM] | run STATEMENT";

	public static void main(String[] args) throws IOException {
		// Without both a file and a command there is nothing to run; 2 marks a usage error.
		if (args.length < 2) {
			System.err.println(USAGE);
			System.exit(2);
		}
		// This JSONObject is the package's subclass, so getString("type") is null for a missing
		// key rather than throwing, and null selects the database store.
		JSONObject params = new JSONObject(Files.readString(Path.of(args[0])));
		ConfigPersistence store = "AZURE".equals(params.getString("type")) ? new AzureConfigPersistence()
				: new DBConfigPersistence();
		// The whole file, type field included, goes to the store as its connection parameters.
		ConfigPersistenceConnectionInfo info = new ConfigPersistenceConnectionInfo(params);
		Logger logger = new Logger(ConfigStoreExample.class.getName());
		try {
			// createSchema takes the connection info itself, so no connect precedes it.
			if (args[1].equals("createSchema")) {
				store.createSchema(info, logger, null);
				System.out.println("Schema created.");
				store.disconnect();
				return;
			}
			store.connect(info, logger, null);
			boolean known = call(store, args);
			// Disconnect comes before the usage check, so an unknown command still closes the
			// store.
			store.disconnect();
			if (!known) {
				System.err.println(USAGE);
				System.exit(2);
			}
		}
		catch (PersistenceException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	private static boolean call(ConfigPersistence store, String[] args) throws PersistenceException, IOException {
		String command = args[1];
		String container = args.length > 2 ? args[2] : null;
		String item = args.length > 3 ? args[3] : null;
		// An item argument makes the request ITEM: "get /a x" asks for item x in /a, "get /a" for
		// the container /a.
		RequestType type = item == null ? RequestType.CONTAINER : RequestType.ITEM;
		// Each branch needs its command and its argument count; any mismatch falls through to
		// false, and main then prints USAGE.
		if (command.equals("deleteSchema") && args.length == 2) {
			store.deleteSchema();
		}
		else if (command.equals("put") && (args.length == 3 || args.length == 5)) {
			// Three arguments put a container, five put an item whose content is the file in
			// args[4]; four are refused. The ETag is null and the creation time 0.
			AbstractItem toPut = item == null ? PersistenceUtil.createContainer(container, null)
					: PersistenceUtil.createConfigItem(container, item, Files.readAllBytes(Path.of(args[4])), null, 0);
			System.out.println(store.put(new PutRequest().setType(type).setItem(toPut)).getETag());
		}
		else if (command.equals("putStream") && args.length == 5) {
			// The length comes from File.length, and the stream is closed once putAsStream
			// returns.
			File file = new File(args[4]);
			try (InputStream in = new FileInputStream(file)) {
				System.out.println(store.putAsStream(new PutStreamRequest().setContainerName(container)
						.setConfigItemName(item).setInputStream(in).setContentLength(file.length())).getETag());
			}
		}
		else if (command.equals("get") && (args.length == 3 || args.length == 4)) {
			AbstractItem found = store.get(new GetRequest().setType(type).setContainerName(container)
					.setConfigItemName(item)).getItem();
			if (found == null) {
				System.out.println("Nothing is there.");
			}
			else if (found instanceof ConfigItem) {
				System.out.println("ETag: " + found.getETag());
				// Content is decoded as UTF-8, so bytes that are not valid UTF-8 print as
				// replacement characters.
				System.out.println(new String(((ConfigItem) found).getContent(), StandardCharsets.UTF_8));
			}
			else {
				System.out.println(found.getContainerName());
			}
		}
		else if (command.equals("getStream") && args.length == 4) {
			try (InputStream in = store.getAsStream(new GetStreamRequest().setContainerName(container)
					.setConfigItemName(item)).getInputStream()) {
				// transferTo copies until end of stream; the flush pushes buffered bytes out.
				in.transferTo(System.out);
			}
			System.out.flush();
		}
		else if (command.equals("list") && args.length == 3) {
			for (AbstractItem child : store.getAll(new GetAllRequest().setContainerName(container)).getItemsList()) {
				// Items print by name and containers by full path, such as x and /a/b.
				System.out.println(child instanceof ConfigItem ? ((ConfigItem) child).getConfigItemName() : child.getContainerName());
			}
		}
		else if (command.equals("exists") && (args.length == 3 || args.length == 4)) {
			System.out.println(store.exists(new ExistsRequest().setType(type).setContainerName(container)
					.setConfigItemName(item)).exists());
		}
		else if (command.equals("remove") && (args.length == 3 || args.length == 4)) {
			store.remove(new RemoveRequest().setType(type).setContainerName(container).setConfigItemName(item));
		}
		else if (command.equals("run") && args.length == 3) {
			// The statement must be one argument, so text with spaces needs quoting in the shell.
			store.run(args[2]);
		}
		else {
			return false;
		}
		return true;
	}
}
