/*
 * Asks for one container or item; only shared fields.
 */
package com.esri.arcgis.discovery.persistence;

public class GetRequest extends PersistenceRequest<GetRequest> {
}
