package com.solrotix.marcus.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a map of names to values as a list of entries, each value typed in the XML
 * (xsi:type), so that strings, numbers and booleans read back as they were written.
 */
public class HashMapXmlAdapter extends XmlAdapter<HashMapXmlAdapter.EntryList, HashMap<String, Serializable>> {

	public HashMapXmlAdapter() {
	}

	/** The XML form of a map. */
	@XmlAccessorType(XmlAccessType.NONE)
	public static class EntryList {
		@XmlElement(name = "property")
		List<Entry> entries = new ArrayList<Entry>();
	}

	/** The XML form of one entry of a map. */
	@XmlAccessorType(XmlAccessType.NONE)
	public static class Entry {
		@XmlAttribute(name = "name")
		String key;

		@XmlElement(name = "value")
		Object value;
	}

	@Override
	public HashMap<String, Serializable> unmarshal(EntryList list) {
		if (list == null) {
			return null;
		}
		HashMap<String, Serializable> map = new HashMap<String, Serializable>();
		for (Entry e : list.entries) {
			map.put(e.key, (Serializable) e.value);
		}
		return map;
	}

	@Override
	public EntryList marshal(HashMap<String, Serializable> map) {
		if (map == null) {
			return null;
		}
		EntryList list = new EntryList();
		for (Map.Entry<String, Serializable> e : map.entrySet()) {
			Entry entry = new Entry();
			entry.key = e.getKey();
			entry.value = e.getValue();
			list.entries.add(entry);
		}
		return list;
	}
}
