package com.ibm.tivoli.si.map;

import android.util.Log;

/**
 * A MarkerAnchor is used to specify an anchor for the marker which influences where the marker is placed with regards
 * to the longitude/latitude it snaps to. As the size of the markers vary from map to map, a MarkerAnchor is instead
 * specified by setting offsets, in percentages to be precise, from the top left corner of the marker. For example if you
 * have a rectangular marker:
 * 
 * # # # #	
 * # # # #
 *
 * And you want the anchor point (the point that GPS coordinates will be pinned against) to be
 * the center of the rectangle, you would offset both values to 50% of their width/height. This results in
 * an xOffset of 50% and an yOffset of 50%. If the anchor was located at the top right, the xOffset would be 100% and
 * the yOffset 0%.
 * 
 * # # # *
 * # # # #
 *
 * They are set by calling instantiating the class with the specified percentages. Each offset value must be a 
 * float between 0 and 1. 
 *
 */
public class MarkerAnchor {
	private float xOffset;
	private float yOffset;
	public static final String TAG = MarkerAnchor.class.getName();
	/**
	 * Instantiates an instance of a MarkerAnchor
	 * 
	 * @param xOffset the x offset being a float value between 0.0 and 1.0
	 * @param yOffset the y offset being a float value between 0.0 and 1.0
	 */
	public MarkerAnchor(float xOffset, float yOffset)
	{
		setOffset(xOffset, yOffset);
	}
	
	
	/**
	 * Sets the percentage offset for this anchor
	 * 
	 * @param xOffset the x offset being a float value between 0.0 and 1.0
	 * @param yOffset the y offset being a float value between 0.0 and 1.0
	 */
	public void setOffset(float xOffset, float yOffset) {
		if (xOffset > 1 || xOffset < 0 || 
			yOffset > 1 || yOffset < 0) {
			String errorMessage = "Invalid Anchor offset - xOffset:" + xOffset + ", yOffset:" + yOffset;
			Log.d(TAG, errorMessage);
			throw new RuntimeException(errorMessage);
		}
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}
	
	
	/**
	 * The xOffset value of this anchor.
	 *
	 * @return the xOffset value
	 */
	public float getxOffset() {
		return xOffset;
	}
	
	
	/**
	 * The yOffset value of this anchor.
	 *
	 * @return the yOffset value
	 */
	public float getyOffset() {
		return yOffset;
	}
}
