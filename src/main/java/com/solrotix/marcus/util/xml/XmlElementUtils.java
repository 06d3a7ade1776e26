package com.solrotix.marcus.util.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jboss.metadata.MetaData;
import org.w3c.dom.Element;

/**
 * Reads values from configuration elements.
 */
public final class XmlElementUtils {

	private static final String[] UNITS = {"Days", "Hours", "Minutes", "Seconds", "Milliseconds"};

	private static final long[] UNIT_MILLIS = {24L * 60 * 60 * 1000, 60L * 60 * 1000, 60L * 1000, 1000L, 1L};

	private XmlElementUtils() {
	}

	/**
	 * @return the length of time an element such as
	 *         {@code <Every><Hours>1</Hours><Minutes>30</Minutes></Every>} gives, in milliseconds: the sum
	 *         of its Days, Hours, Minutes, Seconds and Milliseconds children
	 */
	public static long getMillisForConfigTimeElement(Element element) {
		long millis = 0;
		for (int i = 0; i < UNITS.length; i++) {
			for (Long value : getConfigChildren(element, Long.class, UNITS[i])) {
				millis += value * UNIT_MILLIS[i];
			}
		}
		return millis;
	}

	/** @return the value of the first child with the tag, built from its text; null when there is none */
	public static <T> T getConfigChild(Element parent, Class<T> type, String tag) {
		List<T> values = getConfigChildren(parent, type, tag);
		return values.isEmpty() ? null : values.get(0);
	}

	/** @return the values of the children with the tag, each built from its text by the type's String constructor */
	public static <T> List<T> getConfigChildren(Element parent, Class<T> type, String tag) {
		List<T> values = new ArrayList<T>();
		for (Iterator<?> it = MetaData.getChildrenByTagName(parent, tag); it.hasNext();) {
			String text = MetaData.getElementContent((Element) it.next());
			try {
				values.add(type.getConstructor(String.class).newInstance(text == null ? "" : text.trim()));
			} catch (Exception e) {
				throw new IllegalArgumentException("<" + tag + ">" + text + "</" + tag + "> is not a " + type.getSimpleName(), e);
			}
		}
		return values;
	}
}
