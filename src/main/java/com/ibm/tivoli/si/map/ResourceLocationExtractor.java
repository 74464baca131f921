package com.ibm.tivoli.si.map;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceLocationExtractor {
	public static String TAG = ResourceLocationExtractor.class.getName();
	
	private String xPositionAttribute = "longitudex";
	private String yPositionAttribute = "latitudey";
	
	private RectD mapBounds = null;
	
	public ResourceLocationExtractor(RectD mapBounds) {
		this.mapBounds = mapBounds;
	}
	
	public LocalizedResource[] getLocalizedResources(JSONArray resources) {
		return getLocalizedResources(resources, -1);
	}
	
	
	public LocalizedResource[] getLocalizedResources(JSONArray resources, int index) {
	       List<LocalizedResource> markers = new ArrayList<LocalizedResource>();
	       
	       try {
	    	   JSONObject jsonRes = null;

    		   int label = 1;
    		   int length = resources.length();
    		   int i = 0;
    		   
    		   // A non-negative value selects only the resource at that index
    		   if (index >= 0) {
    			   i = index;
    			   length = index+1;
    		   } 
    		   
    		   for (; i < length; i++) {
    			   jsonRes = resources.getJSONObject(i);
		       	   if (!jsonRes.has(yPositionAttribute) 
		       			   || !jsonRes.has(xPositionAttribute) 
		       			   || jsonRes.isNull(yPositionAttribute)
		       			   || jsonRes.isNull(xPositionAttribute)) {
		       		Log.d(TAG, "Resource: "+jsonRes.optString("_id")+" does not have y/x data to create a marker. Skipping.");
		       		continue;
		       	   }
			
		       	   double y = jsonRes.optDouble(yPositionAttribute);
		       	   double x = jsonRes.optDouble(xPositionAttribute);
		       	   
		       	   // Ignore points if they are outside of the map's bounding box
		       	   if (!mapBounds.contains(x, y))
		       	   {
		       		   Log.d(TAG, "Resource: "+jsonRes.optString("_id")+" (y: "+y+", x: "+x+") is out of the map bounds, skipping.");
		       		   continue;
		       	   }
		       	   
		       	   HashMap<String, Object> jsonProperties = new HashMap<String, Object>();
		       	   
			       // Transform the properties into a Map<String, Object> for use by the LocalizedResource.  Doing it this way avoids
				   // repeated calls to the JSONObject.get* methods.
				   Iterator<String> propertyNames = jsonRes.keys();

				   while (propertyNames.hasNext()) {
					   String name = propertyNames.next();
					   jsonProperties.put(name, jsonRes.getString(name));
				   }
				   
				   // Add the label to the properties table.
				   jsonProperties.put("label", Integer.toString(label));
				   
				   // Add the index into the resources array as well, so that if we are asked to show details later on
				   // we can produce the right properties.
				   jsonProperties.put("index", i);
			
				   markers.add(new LocalizedResource(x, y, jsonProperties));
		      	   Log.d(TAG, "Resource: "+jsonRes.optString("_id")+" (y: "+y+", x: "+x+") marker created.");
		       	   label++;
    		   }
	       }
	       catch (JSONException e) {
        	   Log.w(TAG, e.getMessage());
           }
	       
	       LocalizedResource[] markerArray = new LocalizedResource[markers.size()];
	       markers.toArray(markerArray);
	       
		   return markerArray;
	}
}
