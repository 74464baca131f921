package com.ibm.tivoli.si.map;

/**
 * The selected marker as the page gets it: its resource index, image and position.
 */
public class MarkerInfo {
	public int index;
	public String encodedPNG;
	public double latitudey;
	public double longitudex;

	public MarkerInfo(int index, String encodedPNG, double latitudey, double longitudex) {
		this.index = index;
		this.encodedPNG = encodedPNG;
		this.latitudey = latitudey;
		this.longitudex = longitudex;
	}
}
