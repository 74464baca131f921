package com.ibm.tivoli.si.map;

import java.util.LinkedHashMap;

/**
 * Links the page's layer id to the map layer that shows it, and each resource index to its marker uid.
 */
public class LayerInfo {
	public String externalLayerId;
	public String internalLayerId;
	public LinkedHashMap<Integer, Number> resourceIndexMarkerUidMap;

	public LayerInfo(String externalLayerId, String internalLayerId, LinkedHashMap<Integer, Number> resourceIndexMarkerUidMap) {
		this.externalLayerId = externalLayerId;
		this.internalLayerId = internalLayerId;
		this.resourceIndexMarkerUidMap = resourceIndexMarkerUidMap;
	}
}
