/*
 * Keeps a media list as an ordered list of Entry wrappers, each holding one source element, plus
 * tags and a name-to-value attribute map. add, addAll and setItems wrap plain elements in new
 * entries, while the Entry-based methods work on the wrappers directly, and getItems and contains
 * look through to the sources. clone copies tags, attributes and entries from any MediaList, and
 * the nested adapter relies on it so JAXB always handles this class in place of the interface.
 */
package com.solrotix.marcus.media;

import com.solrotix.marcus.util.xml.HashMapXmlAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Basic implementation for the {@link MediaList} interface.
 * 
 *
 */
@XmlRootElement(name = "MediaList")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="MediaList")
public class MediaListImpl<T> extends MediaContainerImpl implements MediaList<T> {

	/**
	 * Lets JAXB marshal fields typed as the MediaList interface: null stays null, a MediaListImpl
	 * is written as is, and any other implementation is first copied into a new instance.
	 */
	public static class MediaListXmlAdapter extends XmlAdapter<MediaListImpl<?>, MediaList<?>> {
		public MediaListXmlAdapter() {
		}

		@Override
		public MediaListImpl<?> marshal(MediaList<?> mediaList) throws Exception {
			final MediaListImpl<?> result;
			if (mediaList == null) {
				result = null;
			} else if (mediaList instanceof MediaListImpl<?>) {
				result = (MediaListImpl<?>)mediaList;
			} else {
				result = (MediaListImpl<?>)new MediaListImpl().clone(mediaList);
			}
			
			return result;
		}

		@Override
		public MediaList<?> unmarshal(MediaListImpl<?> mediaList) throws Exception {
			// since the implementation and interface implements MediaList<?>, we'll just return it.
			return mediaList;
		}
	}

	private static final long serialVersionUID = 200802251417L;
	
	@XmlElement(name="tag")
	private Collection<String> tags;
	
	@XmlElement(type=Entry.class)
	private Collection<Entry<T>> entries;
	
	
	@XmlElement(name = "attributes")
	@XmlJavaTypeAdapter(HashMapXmlAdapter.class)
	private HashMap<String, Serializable> attributes;
	
	public MediaListImpl(){
		super();
		// No method here replaces entries or attributes after construction, so setEntries,
		// setAttributes and clone fill them in place; tags has no default and stays null until
		// setTags.
		entries = new ArrayList<Entry<T>>();
		attributes = new HashMap<String, Serializable>();
	}
	
	public MediaListImpl(CharSequence xml) throws JAXBException {
	    // this() must run first, because clone calls setAttributes and setEntries, which write
	    // into the map and list created there.
	    this();
	    clone(fromXML(xml));
	}
	
	
	  /**
     * Get list of tags associated with this list.
     * @return List of tags.
     */
	public Collection<String> getTags() {
		return tags;
	}
	
	/**
	 * Returns an attribute associated with this media element.
	 */
	public Serializable getAttribute(String name) {
		return attributes.get(name);
	}
	
	/**
	 * Returns the attributes of this media element.
	 */
	public Map<String, Serializable> getAttributes() {
		return attributes;
	}
	
	/**
	 * Sets the attributes of this media element.
	 */
	public void setAttributes(Map<String, Serializable> attributes) {
		// Merges rather than replaces: keys absent from the argument keep their values, e.g.
		// existing {a=1, b=2} with argument {b=3} gives {a=1, b=3}.
		this.attributes.putAll(attributes);
	}
	
    public Collection<T> getItems() {
        // Builds a new list of the sources in entry order, so changing the result leaves this list
        // unchanged.
        ArrayList<T> items = new ArrayList<T>(entries.size());
        for (Entry<T> entry : entries) {
            items.add(entry.getSource());
        }
        return items;
    }
	
	/**
	 * Set tags for this list.
	 */
	public void setTags(Collection<String> tags) {
	    this.tags = tags;
	}
	
	public void setItems(Collection<T> items) {
	    // Old entries are dropped, and each item gets a new Entry made without an id.
	    entries.clear();
	    for(T o : items ) {
	        entries.add(new Entry<T>(o));
	    }
	}

	/**
	 * Assigns Attribute value to the MediaElement with name as the attribute name.
	 * @param name Name of attribute.
	 * @param value Value of attribute.
	 */
	public void setAttribute(String name, Serializable value) {
		attributes.put(name, value);
	}
	
	public boolean add(T e) {
		return entries.add(new Entry<T>(e));
	}

	public boolean addAll(Collection<? extends T> c) {
		// Gives true when the argument has at least one element; an empty collection adds nothing
		// and gives false.
		boolean ret = false;
		for (T e : c) {
			ret = true;
			entries.add(new Entry<T>(e));
		}
		return ret;
	}

	public void clear() {
		entries.clear();
	}

	public boolean contains(Object o) {
		// First tries o as an Entry, then compares it with each entry's source, so both wrappers
		// and plain elements are found.
		boolean ret = entries.contains(o);
		
		if(!ret){
			for(Entry<T> e: entries){
				if (e.getSource().equals(o)) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	public boolean containsAll(Collection<?> c) {
		for(Object o : c){
			if(!contains(o)){
				return false;
			}
		}
		return true;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public Iterator<Entry<T>> iterator() {
		return entries.iterator();
	}


	public int size() {
		return entries.size();
	}

	@SuppressWarnings("unchecked")
    public Entry<T>[] toArray() {
		// The array is created from the raw Entry type because a generic array cannot be created
		// directly, hence the unchecked cast.
		return (Entry<T>[]) entries.toArray(new Entry[size()]);
	}

	public <V> V[] toArray(V[] a) {
		return entries.toArray(a);
	}
	
    public MediaElement clone(MediaElement asset){
    	super.clone(asset);
		if (asset instanceof MediaList) {
			@SuppressWarnings("unchecked")
            MediaList<T> list = (MediaList<T>) asset;
	    	setTags(list.getTags());
	    	setAttributes(list.getAttributes());
	    	// Puts the other list's Entry references into this list, so both lists then hold the
	    	// same Entry objects.
	    	setEntries(list.getEntries());
		}
		return this;
    }
    
    public boolean add(Entry<T> e) {
        return entries.add(e);
    }
	
	public Collection<Entry<T>> getEntries() {
		return entries;
	}

	public void setEntries(final Collection<Entry<T>> c) {
		this.entries.clear();
		entries.addAll(c);
	}

    public boolean remove(T o) {
        // Only the first entry whose source equals o is removed.
        for(Entry<T> e : entries){
            if (e.getSource().equals(o)) {
                return entries.remove(e);
            }
        }
        return false;
    }
    
    public boolean remove(Entry<T> o) {
        return entries.remove(o);
    }
    
}
