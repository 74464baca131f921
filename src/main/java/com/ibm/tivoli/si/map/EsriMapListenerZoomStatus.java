/*
 * Sets the EsriMap zoom status to USERMOVE from every pan and zoom callback, both before and after
 * each pointer move, pointer up and zoom action. It never sets any other status.
 */
package com.ibm.tivoli.si.map;

import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnZoomListener;

/**
 * Marks the map status as EsriMap.Status.USERMOVE whenever the user pans or
 * zooms the map.
 *
 */
public class EsriMapListenerZoomStatus implements
		OnZoomListener, OnPanListener {

	/**
	 * Package-private and set once by the constructor; every callback writes to it.
	 */
	EsriMap esriMap;
	
	public EsriMapListenerZoomStatus(EsriMap esriMap) {
		this.esriMap = esriMap;
	}
	
	@Override
	public void postPointerMove(float fromX, float fromY, float toX, float toY) {
		esriMap.setZoomStatus(EsriMap.Status.USERMOVE);
	}

	@Override
	public void postPointerUp(float fromX, float fromY, float toX, float toY) {
		esriMap.setZoomStatus(EsriMap.Status.USERMOVE);
	}

	@Override
	public void prePointerMove(float fromX, float fromY, float toX, float toY) {
		esriMap.setZoomStatus(EsriMap.Status.USERMOVE);
	}

	@Override
	public void prePointerUp(float fromX, float fromY, float toX, float toY) {
		esriMap.setZoomStatus(EsriMap.Status.USERMOVE);
	}

	/**
	 * The pivot and factor are ignored, so any zoom action marks USERMOVE.
	 */
	@Override
	public void postAction(float pivotX, float pivotY, double factor) {
		esriMap.setZoomStatus(EsriMap.Status.USERMOVE);
	}

	@Override
	public void preAction(float pivotX, float pivotY, double factor) {
		esriMap.setZoomStatus(EsriMap.Status.USERMOVE);
	}
	
}
