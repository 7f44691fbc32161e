/*
 * A container entry, carrying only its path and ETag.
 */
package com.esri.arcgis.discovery.persistence;

public class Container extends AbstractItem {
}
