/*
 * Serializable, iterable list of media formats that JAXB writes and reads as a MediaFormats root
 * element. Only the list field is bound, and its entries are read and written as whichever of the
 * listed format classes they are. The media directory service loads and saves its whole format
 * document as one of these collections, and the session beans wrap single formats in it.
 */
package com.solrotix.marcus.media.format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a collection of media formats.
 */
@XmlRootElement(name = "MediaFormats")
@XmlAccessorType(XmlAccessType.NONE)
public class MediaFormatCollection<T extends MediaFormat> implements Iterable<T>, Serializable
{
	private static final long serialVersionUID = 200901291601L;

	/** Only these classes can be marshalled inside a collection. */
	@XmlElementRefs({
		@XmlElementRef(type = MediaFormatImpl.class),
		@XmlElementRef(type = VideoFormatImpl.class),
		@XmlElementRef(type = AudioFormatImpl.class),
		@XmlElementRef(type = AudioVideoFormatImpl.class),
		@XmlElementRef(type = MixedFormatImpl.class)
	})
	private List<T> collection = new ArrayList<T>();

	/**
	 * Needed by JAXB, which creates an empty collection before it fills the list on reading.
	 */
	public MediaFormatCollection()
	{
	}

	/** Copies the formats of collection; null gives an empty collection. */
	public MediaFormatCollection(Collection<? extends T> collection)
	{
		if (collection != null)
		{
			this.collection.addAll(collection);
		}
	}

	public boolean add(T format)
	{
		// No check for duplicate names; the media directory service does that check before adding.
		return collection.add(format);
	}

	public int size()
	{
		return collection.size();
	}

	public Iterator<T> iterator()
	{
		// The iterator is over the live list, so removing through it changes the collection.
		return collection.iterator();
	}
}
