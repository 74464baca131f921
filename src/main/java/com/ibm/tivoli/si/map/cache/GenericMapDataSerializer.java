/*
 * Turns any number of Serializable objects into a JSONObject whose keys "0", "1" and so on hold
 * each object's Java serialization, encoded in Base64. unserialize decodes each value back into an
 * object.
 */
package com.ibm.tivoli.si.map.cache;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericMapDataSerializer implements MapDataSerializer {
	
	public static final String TAG = GenericMapDataSerializer.class.getCanonicalName();

	@Override
	public JSONObject serialize(Object ... objects) {
		
		JSONObject obj = new JSONObject();
		
		try {
			
			int i = 0;
			for (Object object : objects) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);		
	        	oos.writeObject(object);		   
	        	oos.flush();	     
	        	// The key is the argument's position, counting from 0.
	        	obj.put(Integer.toString(i++), Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));
	        	
	        	bos.close();
	        	oos.close();
			}
			
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			// no partial object: an object that can't be serialized fails the whole
			obj = null;
		} catch (JSONException e) {
			// After a JSONException, the objects encoded so far are still returned.
			Log.e(TAG, e.getMessage());
		}
		
		return obj;
	}

	@Override
	public Object[] unserialize(JSONObject obj) throws Exception {
		
		// The array is sized by the number of keys, and objects are placed in the order keys()
		// yields them, not by reading the key numbers.
		Object[] objects = new Object[obj.length()];
		
		Iterator<String> keys = obj.keys();
		int i = 0;
		
		while (keys.hasNext()) {
			String key = keys.next();
			
			String data = obj.getString(key);
			
			ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT));
			ObjectInputStream ois = new ObjectInputStream(bis);
			// Decoding or reading failures, including ClassNotFoundException, go straight to the
			// caller.
			objects[i++] = ois.readObject();

			bis.close();
			ois.close();
		}

        return objects;
	}

}
