/*
 * Holds one resource's x and y with its attribute map. getAttributes hands out the stored map
 * itself, so changes made through it reach this object.
 */
package com.ibm.tivoli.si.map;

import java.util.HashMap;

/**
 * A resource with its position and its properties.
 */
public class LocalizedResource {
	private double x;
	private double y;
	private HashMap<String, Object> attributes;

	public LocalizedResource(double x, double y, HashMap<String, Object> attributes) {
		this.x = x;
		this.y = y;
		this.attributes = attributes;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public HashMap<String, Object> getAttributes() {
		return attributes;
	}
}
