package com.ibm.tivoli.si.map;

/**
 * Holds the map manager that bridgeConstructor registered, for every later request.
 */
public class MapUIManagerRegistry {
	private static final MapUIManagerRegistry INSTANCE = new MapUIManagerRegistry();
	private MapUIManager mapUIManager;

	public static MapUIManagerRegistry getInstance() {
		return INSTANCE;
	}

	public void register(MapUIManager mapUIManager) {
		this.mapUIManager = mapUIManager;
	}

	public MapUIManager getMapUIManager() {
		return mapUIManager;
	}
}
