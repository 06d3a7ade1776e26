/*
 * Serializable, comparable locator entry that JAXB maps to XML through ResourceImpl's adapter.
 */
package com.solrotix.marcus.locator;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlJavaTypeAdapter(ResourceImpl.ResourceXmlAdapter.class)
public interface Resource
	extends LocatorEntry,
		Serializable, Comparable<Object>
{

}
