/*
 * Builds and parses the string keys that identify write-log entries. A key is a container name,
 * then "/", then an item name, which is left empty when the key names a container itself. A record
 * pairs such a key with an id and an operation, and its setters return the record so calls can
 * chain.
 */
package com.esri.arcgis.discovery.persistence.writelog;

import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.util.Args;

public class WriteLogRecord
{
  private long id;
  private String key;
  private WriteOperation keyOperation;

  public long getId()
  {
    return this.id;
  }

  public WriteLogRecord setId(long id)
  {
    this.id = id;
    return this;
  }

  public String getKey() {
    return this.key;
  }

  public WriteLogRecord setKey(String key)
  {
    this.key = key;
    return this;
  }

  public WriteOperation getKeyOperation()
  {
    return this.keyOperation;
  }

  public WriteLogRecord setKeyOperation(WriteOperation keyOperation)
  {
    this.keyOperation = keyOperation;
    return this;
  }

  /**
   * A null item name gives "c/", which isContainerKey then treats as a container key.
   */
  public static String createKey(String containerName, String configItemName)
  {
    return containerName + "/" + (
      configItemName == null ? 
      "" : 
      configItemName);
  }

  /**
   * Only a ConfigItem appends its name, so any other item gives "container/", a container key.
   */
  public static String createKey(AbstractItem item)
  {
    String key = item.getContainerName() + "/";
    if (item instanceof ConfigItem) {
      key = key + ((ConfigItem)item).getConfigItemName();
    }
    return key;
  }

  public static boolean isContainerKey(String key) {
    return key.endsWith("/");
  }

  /**
   * Splits at the last "/", so "a/b/c" gives "a/b"; an empty prefix, as in "/x", is returned as
   * "/". A key with no "/" names an item of the root, so it gives "/" too.
   */
  public static String getContainerNameFromKey(String key) {
    Args.checkForNull(key);
    String containerName = key.substring(0, Math.max(0, key.lastIndexOf("/")));
    return containerName.equals("") ? 
      "/" : 
      containerName;
  }

  public static String getConfigItemNameFromKey(String key) {
    Args.checkForNull(key);
    // With no "/", lastIndexOf returns -1, so the whole key comes back; "a/" gives "".
    return key.substring(key.lastIndexOf("/") + 1);
  }
}
