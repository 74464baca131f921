package com.ibm.tivoli.si.map;

/**
 * A marker image by drawable name, with its anchor, label font size and size in pixels.
 */
public class MarkerModel {
	private MarkerAnchor anchor;
	private String imagePath;
	private int fontSize;
	private int width;
	private int height;

	public MarkerModel(MarkerAnchor anchor, String imagePath, int fontSize, int width, int height) {
		this.anchor = anchor;
		this.imagePath = imagePath;
		this.fontSize = fontSize;
		this.width = width;
		this.height = height;
	}

	public MarkerAnchor getAnchor() {
		return anchor;
	}

	public String getImagePath() {
		return imagePath;
	}

	public int getFontSize() {
		return fontSize;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
