package com.ibm.tivoli.si.map;

/**
 * A rectangle in map coordinates.
 */
public class RectD {
	private double xmin, ymin, xmax, ymax;

	public RectD(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	/**
	 * The edges count as inside.
	 */
	public boolean contains(double x, double y) {
		return x >= xmin && x <= xmax && y >= ymin && y <= ymax;
	}
}
