/*
 * Places a map view over a Cordova web view, shows it and hides it, and does all view work on the
 * activity's UI thread through runOnUiThread. showMap and hideMap share two fields. hideMap
 * records the map view's hash code, and a later showMap for that same view either makes it visible
 * again (same rectangle) or resizes it. A different view is instead added to the layout. The
 * layout is the web view's grandparent, and the map is taken to be that layout's child at index 1.
 */
package com.ibm.tivoli.si.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.apache.cordova.CordovaWebView;

/**
 * UI related actions must be called within the UI thread (the Activity thread).
 * This class handles everything that is related with the UI.
 */
public class MapUIManager{

    public static String TAG = MapUIManager.class.getSimpleName();
    
    
    private View mMapView;
    private CordovaWebView mWebView;
    
    private AbstractMap<?> mMap;
    
    private Activity mActivity;
    private Context mContext;
    
    private AbstractMap.MapType mapType;
    
    /**
     * Zero until hideMap first runs; showMap compares it with the current map view's hash code to
     * decide whether to reuse the view or add it.
     */
    private int previousViewHashCode; 
    /**
     * Holds x, y, width and height in Rect's left, top, right and bottom slots; it is used only
     * for equality checks, never as real bounds.
     */
    private Rect previousViewRect = new Rect();
    
    /**
     * Constructor, takes the map
     * @param aMap
     */
    public MapUIManager(AbstractMap<?> aMap){
    	
    	// Every other field comes from the map, so a null map is rejected at once.
    	if(aMap == null) throw new NullPointerException("map cannot be null on MapUIManager constructor");
    	
    	this.mMap = aMap;
    	
    	this.mapType = aMap.getMapType();
    	
    	this.mMapView = mMap.getMapView();
    	
        this.mWebView = mMap.getWebView();
         
        this.mContext = mMap.getWebView().getContext();
        // The web view's context must be an Activity or this cast throws ClassCastException; both
        // showMap and hideMap need it for runOnUiThread.
        this.mActivity = (Activity) mContext;
        
    }

    /**
     * Shows the map
     */
    public void showMap(final int x, final int y, final int width, final int height) {
    	
        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {

                // The map view sits next to the web view's container inside this grandparent, at
                // child index 1.
                ViewGroup layout = (ViewGroup) mWebView.getParent().getParent();

                if(layout == null){
                	Log.e(TAG, "Severe error, no layout found!");
                	return;
                }

                // This is the view that hideMap last hid, so it is reused instead of being added
                // again.
                if(previousViewHashCode == mMap.getMapView().hashCode()){
                	// Rect equality compares all four values, so moving the map by even one pixel
                	// takes the redraw branch.
                	if(previousViewRect.equals(new Rect(x,y,width,height))){
                		// To avoid unecessary redraw of the same rectangle
                		mMap.showLayers();
                		mMap.getMapView().setVisibility(View.VISIBLE);
                	} else {
                		// The size changed, therefore redraw
                    	if (width > 0 && height > 0) {
                        	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    				width, height);
                    		
                    		params.setMargins(x, y, 0, 0);
                    		// The margins place the map's top-left corner; for example (20, 100,
                    		// 300, 200) gives a 300×200 box at 20,100 in the frame.
                    		layout.getChildAt(1).setLayoutParams(params);
                            previousViewRect = new Rect(x,y,width,height);
                            mMap.getMapView().setVisibility(View.VISIBLE);
                    	} else {
                    		Log.e(TAG, "Width and Height passed in are zero, can't show a map"); 
                    	}               		
                	}
                } else{

                	// When the recorded hash code is zero or negative, whatever sits at index 1 is
                	// removed before the map view is added.
                	if(previousViewHashCode <= 0 && layout.getChildAt(1) != null){
                		layout.removeViewAt(1);
                	}

	                // Different map view, therefore add it to the layout
	                if (width > 0 && height > 0) {
	                	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	            				width, height);
	            		
	            		params.setMargins(x, y, 0, 0);
	            		layout.addView(mMapView);
	            		// Assumes the view just added ended up as the child at index 1.
	            		layout.getChildAt(1).setLayoutParams(params);
	                    previousViewRect = new Rect(x,y,width,height);
	            		
	            	} else {
	            		Log.w(TAG, "No width and height found... fallingback to default size");
	            		
	            		// Fallback layout: the map takes the full display width and 70% of its
	            		// height, and the web view below gets the remaining 30%. On a
	            		// 2000-pixel-high display the map is 1400 high, and the web view is 600
	            		// high with a top margin of 1400.
	            		layout.addView(mMapView, mActivity.getWindowManager().getDefaultDisplay().getWidth(), (int) (mActivity.getWindowManager().getDefaultDisplay().getHeight() * 0.7f));
	
	            		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	        					mActivity.getWindowManager().getDefaultDisplay().getWidth(), (int) (mActivity.getWindowManager().getDefaultDisplay().getHeight() * 0.3f));
	                    
	                    params.setMargins(0, (int) (mActivity.getWindowManager().getDefaultDisplay().getHeight() * 0.7f), 0, 0);
	                    mWebView.setLayoutParams(params);
	            	}
                }
            }
        });
        
        
    }
    

    /**
     * Hide the map
     */
    public void hideMap() {
       // mMapView is captured in the constructor; when it is null, hiding does nothing.
       if (mMapView != null) {
           this.mActivity.runOnUiThread(new Runnable() {
               public void run() {

                	mMap.getMapView().setVisibility(View.GONE);
                	mMap.hideLayers();
                	
                	// Recording the hash code lets the next showMap tell a re-show of this view
                	// from a new view.
                	previousViewHashCode = mMap.getMapView().hashCode();
               }
           });
       }
    }
    
    public AbstractMap.MapType getMapType(){
    	return this.mapType;
    }
    
    public AbstractMap<?> getMap(){
    	return this.mMap;
    }
}
