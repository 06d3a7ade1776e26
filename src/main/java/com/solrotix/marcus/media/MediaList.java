package com.solrotix.marcus.media;

import com.solrotix.marcus.db.UUIDDatabaseObject;
import com.solrotix.marcus.locator.ResourceName;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Represents a list of {@link com.solrotix.marcus.media.MediaElement}s.
 * A MediaList is a flattened collection of {@link com.solrotix.marcus.media.MediaElement}.
 *
 */
@XmlJavaTypeAdapter(MediaListImpl.MediaListXmlAdapter.class)
public interface MediaList<T> extends MediaContainer {
	
	/**
	 * Get list of tags associated with this list.
	 * @return List of tags.
	 */
	Collection<String> getTags();
	
	
	/**
	 * Returns a Collection of the actual MediaElements that are inside the
	 * flattened list.
	 * 
	 * @return Collection of the elements that are inside the flattened list.
	 */
	Collection<T> getItems();
	
	/**
	 * 
	 * Get the backing list containing the list of {@link Entry}.
	 * @return the backing list of entries.
	 */
	public Collection<Entry<T>> getEntries();

	/**
	 * Set the backing list containing the list of {@link Entry}.
	 */
	public void setEntries(final Collection<Entry<T>> entries);
	
	/**
	 * Returns the attributes of this media element.
	 */
	public Map<String, Serializable> getAttributes();

	
	/**
	 * Returns an attribute associated with this media element.
	 */
	public Serializable getAttribute(String name);

	/**
	 * Adds the given entry itself, keeping its id, while add(T) always wraps the value in a new
	 * Entry.
	 */
	public boolean add(Entry<T> e);
	public boolean add(T e);
	public boolean addAll(Collection<? extends T> c);
	
	public void clear();

	public boolean contains(Object o);
	
	public boolean containsAll(Collection<?> c);
	
	public boolean isEmpty();
	
	public Iterator<Entry<T>> iterator();
	
	/**
	 * Matches by entry source, while remove(Entry) matches the entry object.
	 */
	public boolean remove(T o);

	public boolean remove(Entry<T> o);
    
	public int size();
	
	/**
	 * Holds entries, not their sources; use getItems() for the sources.
	 */
	public Entry<T>[] toArray();
	
	public <V> V[] toArray(V[] a);
	
	
	/**
	 * Identity comes from UUIDDatabaseObject. The element refs below list every type JAXB can bind
	 * to source, so a new element type needs its own entry here before it can sit in a list.
	 */
	@XmlRootElement(name="MediaList_Entry")
	@XmlAccessorType(XmlAccessType.NONE)
	@XmlType(name="MediaList_Entry")
	class Entry<T> extends UUIDDatabaseObject {
		
		private static final long serialVersionUID = 200812021038L;

		@XmlElementRefs(value= {
				@XmlElementRef(type=MediaListImpl.class),
				@XmlElementRef(type=MediaAssetImpl.class),
				@XmlElementRef(type=MediaItemImpl.class),
				@XmlElementRef(type=MediaSnippetImpl.class),
				@XmlElementRef(type=MediaPointerImpl.class),
				@XmlElementRef(type=UMID.class),
				@XmlElementRef(type=ResourceName.class)
		})
		private T source;

		/**
		 * No-argument form for JAXB unmarshalling; source stays null until its element is read.
		 */
		public Entry() {
			; // do nothing.
		}

		public Entry(T src) {
			// Passes a null id up; what an entry's id becomes in that case is left to
			// UUIDDatabaseObject.
			this(null, src);
		}

		public Entry(String id, T src) {
			super(id);
			this.source = src;
		}

		public T getSource() {
			return source;
		}

	}
}
