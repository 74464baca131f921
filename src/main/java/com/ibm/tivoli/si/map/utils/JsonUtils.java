package com.ibm.tivoli.si.map.utils;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to do a lazy conversion of an object to a JsonObject. Basically we create a JSONObject and
 * then add the name/value pair for each getter method in the class where value is the result of the getter method
 * invocation and name is the getter method name without the "get" and the first letter of name lower cased.
 */
public class JsonUtils {
    public static final String TAG = "JsonUtils";

    /**
     * Null input gives null. Getter values take precedence: a public field is added only when no
     * getter already produced a key of the same name.
     */
    public static JSONObject convertToJsonObject(Object object) {
        if (object == null) return null;

        JSONObject json = new JSONObject();
        // getMethods also lists inherited public methods, so Object.getClass adds a "class" entry.
        Method[] myMethods = object.getClass().getMethods();

        for (Method method : myMethods) {

            String methodName = method.getName();

            if (Modifier.isPublic(method.getModifiers()) && (methodName.startsWith("get") || methodName.startsWith("is"))) {

                try {
                    // A get/is method that takes arguments throws IllegalArgumentException here
                    // and is logged and skipped.
                    Object invokationResult = method.invoke(object);

                    // Null results are left out of the object rather than written as JSON null.
                    if (invokationResult != null) {

                        StringBuilder jsonProperty = new StringBuilder(methodName);

                        // Only get/is names reach this point, so a leading 'g' is enough to tell
                        // the two prefixes apart.
                        if (jsonProperty.charAt(0) == 'g') {
                            // we have get<name>
                            jsonProperty.delete(0, "get".length());
                            // For example, "getOrderId" becomes "orderId" and "isVisible" becomes
                            // "visible".
                            jsonProperty.replace(0, 1, jsonProperty.substring(0, 1).toLowerCase());
                        } else {
                            // we have is<type>
                            jsonProperty.delete(0, "is".length());
                            jsonProperty.replace(0, 1, jsonProperty.substring(0, 1).toLowerCase());
                        }

                        //Arrays
                        if (invokationResult.getClass().isArray()) {
                            // Arrays of primitives, wrappers or strings become an object keyed by
                            // index, for example {"0":1,"1":2}. Other arrays become a JSONArray of
                            // converted objects.
                            if (invokationResult.getClass().getComponentType().isPrimitive() || invokationResult instanceof  Number[] || invokationResult instanceof  Character[]
                                    || invokationResult instanceof  Boolean[] || invokationResult instanceof  String[]) {
                                // array of primitives, primitive wrappers or strings
                                JSONObject primitiveArray = convertPrimitiveArrayToJsonObject(invokationResult);
                                json.put(jsonProperty.toString(), primitiveArray);


                            } else {
                                // array of objects
                                JSONArray jsonArray = convertToJsonArray(invokationResult);
                                json.put(jsonProperty.toString(), jsonArray);

                            }
                        } else {
                            // Non-array values are stored as their toString text, so numbers and
                            // booleans from getters arrive as JSON strings.
                            json.put(jsonProperty.toString(), invokationResult.toString());
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Each failing member is logged on its own, so one bad getter does not abort
                    // the whole conversion.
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

        // Unlike getters, field values are stored as they are, not as strings, and any array field
        // becomes a JSONArray of converted elements.
        for (Field field : object.getClass().getFields()) {
            String fieldName = field.getName();

            if (Modifier.isPublic(field.getModifiers())) {
                try {

                    if (!json.has(fieldName)) {
                        if (field.get(object) != null) {
                            if (field.get(object).getClass().isArray()) {
                                json.put(fieldName, convertToJsonArray(field.get(object)));
                            } else {
                                json.put(fieldName, field.get(object));
                            }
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

    public static JSONArray convertToJsonArray(Object array) {
        if (array == null) return null;

        JSONArray jsonArray = new JSONArray();

        // Numbers, characters, booleans and strings are kept as plain values; other elements go
        // through convertToJsonObject as beans.
        for (int i = 0; i < Array.getLength(array); i++) {
            Object element = Array.get(array, i);
            boolean value = element instanceof Number || element instanceof Character || element instanceof Boolean || element instanceof String;
            jsonArray.put(value ? element : convertToJsonObject(element));
        }

        return jsonArray;
    }

    /**
     * Converts an array of numbers, strings or booleans into a JSONObject keyed by element index.
     */
    public static JSONObject convertPrimitiveArrayToJsonObject(Object array){
        if (array == null) return null;

        JSONObject jsonObject = new JSONObject();

        try{
            // A non-finite number makes put throw. The loop then stops, and the entries added
            // before it are kept.
            for (int i = 0; i < Array.getLength(array); i++) {
                Object element = Array.get(array, i);
                jsonObject.put(String.valueOf(i), element);
            }
        }catch ( JSONException e){
            Log.e(TAG, e.getMessage());
        }
        return jsonObject;
    }
}
