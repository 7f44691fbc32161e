/*
 * Asks for one item's bytes as a stream.
 */
package com.esri.arcgis.discovery.persistence;

public class GetStreamRequest extends PersistenceRequest<GetStreamRequest> {
}
