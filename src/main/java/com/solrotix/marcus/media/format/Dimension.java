package com.solrotix.marcus.media.format;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A width and a height, such as an aspect ratio (16:9) or a resolution (1920x1080). Its text is
 * the width and the height joined by the separator it was read with.
 */
@XmlJavaTypeAdapter(Dimension.DimensionXmlAdapter.class)
public class Dimension implements Serializable {

	private static final long serialVersionUID = 200901291601L;

	/** Writes a dimension as its text and reads it back. */
	public static class DimensionXmlAdapter extends XmlAdapter<String, Dimension> {
		@Override
		public String marshal(Dimension value) {
			return value == null ? null : value.toString();
		}

		@Override
		public Dimension unmarshal(String value) {
			return value == null ? null : Dimension.valueOf(value);
		}
	}

	private final int width;
	private final int height;
	private final char separator;

	public Dimension(int width, int height) {
		this(width, height, 'x');
	}

	public Dimension(int width, int height, char separator) {
		this.width = width;
		this.height = height;
		this.separator = separator;
	}

	/**
	 * @param text width and height separated by 'x' or ':'
	 * @throws IllegalArgumentException when text is not of that form
	 */
	public static Dimension valueOf(String text) {
		String s = text.trim();
		int index = s.indexOf(':') >= 0 ? s.indexOf(':') : s.indexOf('x');
		if (index < 0) {
			throw new IllegalArgumentException("Not a dimension: " + text);
		}
		return new Dimension(Integer.parseInt(s.substring(0, index).trim()),
				Integer.parseInt(s.substring(index + 1).trim()), s.charAt(index));
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Dimension && ((Dimension) o).width == width && ((Dimension) o).height == height;
	}

	@Override
	public int hashCode() {
		return 31 * width + height;
	}

	@Override
	public String toString() {
		return width + String.valueOf(separator) + height;
	}
}
