/*
 * Asks whether a container or item exists; only shared fields.
 */
package com.esri.arcgis.discovery.persistence;

public class ExistsRequest extends PersistenceRequest<ExistsRequest> {
}
