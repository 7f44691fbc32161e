package com.esri.arcgis.discovery.persistence;

/**
 * Needs a type. For CONTAINER, the Azure tests show the whole subtree being removed.
 */
public class RemoveRequest extends PersistenceRequest<RemoveRequest> {
}
