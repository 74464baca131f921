package com.ibm.tivoli.si.map.cache;

import org.json.JSONObject;

/**
 * Turns map objects into JSON that the page can keep, and back.
 */
public interface MapDataSerializer {
	JSONObject serialize(Object... objects);

	Object[] unserialize(JSONObject obj) throws Exception;
}
