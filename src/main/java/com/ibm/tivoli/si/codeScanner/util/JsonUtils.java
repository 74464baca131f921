package com.ibm.tivoli.si.codeScanner.util;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	
	public static final String TAG = "JsonUtils";

	public static JSONObject convertToJsonObject(final Object object) {
		if (object == null) {
			return null;
		}

		// let's go with the reflection !
		JSONObject json = new JSONObject();
		Method[] methods = object.getClass().getMethods();
		for (Method method : methods) {
			String methodName = method.getName();
			int modifiers = method.getModifiers();
			if (Modifier.isPublic(modifiers)
					&& (methodName.startsWith("get") || methodName.startsWith("is"))) {
				try {
					// Only no-argument calls work; a get* method that takes parameters throws
					// IllegalArgumentException, which is logged, and that method is skipped.
					Object value = method.invoke(object);
					if (value != null) {
						// generates the JSONObject key from the getter name
						StringBuilder key = new StringBuilder(methodName);

						// JsonObject keys should mirror the original names
						if (key.charAt(0) == 'g') {
							// The key drops the prefix and lowercases the next letter:
							// getFirstName gives "firstName", isActive gives "active".
							key.delete(0, "get".length());
							// lower case 1st letter
							key.replace(0, 1, key.substring(0, 1).toLowerCase());
						} else {
							key.delete(0, "is".length());
							// lower case 1st letter
							key.replace(0, 1, key.substring(0, 1).toLowerCase());
						}
						
						// primitive-like arrays become an index-keyed object, other arrays a jsonarray
						if (value.getClass().isArray()) {
							// String and boxed arrays count as primitive-like, so {"a","b"}
							// becomes {"0":"a","1":"b"} instead of a JSONArray.
							if (value.getClass().getComponentType().isPrimitive() || value instanceof Number[]
									|| value instanceof Character[] || value instanceof Boolean[]
									|| value instanceof String[]) {
								JSONObject primitiveArrayJsonObject = convertPrimitiveArrayToJsonObject(value);
								json.put(key.toString(), primitiveArrayJsonObject);
							} else {
								JSONArray jsonArray = convertToJsonArray(value);
								json.put(key.toString(), jsonArray);
							}
						} else {
							// Every other getter value is stored as its toString text, so numbers
							// and nested objects arrive as strings.
							json.put(key.toString(), value.toString());
						}
					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.getMessage());
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				} catch (IllegalAccessException e) {
					Log.e(TAG, e.getMessage());
				} catch (InvocationTargetException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}

		// include variables public to the class
		Field[] fields = object.getClass().getFields();
		for (Field field : fields) {
			String fieldName = field.getName();
			int modifiers = field.getModifiers();
			if (Modifier.isPublic(modifiers)) {
				// Getter keys win: a field with the same name as a derived key is skipped, as are
				// null fields.
				try {
					// skip fields already added as a getter
					if(!json.has(fieldName) && field.get(object) != null){
						// if it's array, shove it in a jsonarray
						if (field.get(object).getClass().isArray()) {
							// Field arrays always go through convertToJsonArray, which keeps
							// primitive elements as values.
							json.put(fieldName, convertToJsonArray(field.get(object)));
						} else {
							// Field values are stored as the objects themselves, not as strings.
							json.put(fieldName, field.get(object));
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				} catch (IllegalAccessException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}

		return json;
	}

	/**
	 * Numbers, characters, booleans and strings are kept as values; every other element goes
	 * through convertToJsonObject, so a null element is passed on as null.
	 */
	public static JSONArray convertToJsonArray(Object original) {
		if (original == null) {
			return null;
		}

		JSONArray json = new JSONArray();
		for (int i = 0; i < Array.getLength(original); i++) {
			Object item = Array.get(original, i);
			boolean value = item instanceof Number || item instanceof Character || item instanceof Boolean || item instanceof String;
			json.put(value ? item : convertToJsonObject(item));
		}

		return json;
	}

	/**
	 * Keys are element indexes as strings: {1,2} gives {"0":1,"1":2}. If a put fails, the part
	 * filled so far is returned.
	 */
	public static JSONObject convertPrimitiveArrayToJsonObject(Object object) {
		if (object == null) {
			return null;
		}
		JSONObject primitiveObject = new JSONObject();
        try {
        	for (int i = 0; i < Array.getLength(object); i++) {
            	Object item = Array.get(object, i);
                primitiveObject.put(String.valueOf(i), item);
            }
        } catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
        return primitiveObject;
    }
}
