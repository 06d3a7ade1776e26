/*
 * Wraps an ArrayList as a serializable, iterable list of media elements that JAXB can write as a
 * Media root element, together with a search status. Nearly every method delegates directly to the
 * backing list, and toCollection and toList hand out that list itself. Elements are marshalled
 * through element references, so each element appears under the root name of its own
 * implementation class. toXML builds a context from the collection's runtime class on every call,
 * while the two loadFromXML variants unmarshal either with classes the caller supplies or with a
 * fixed set. equals and hashCode look only at the elements, so the status has no effect on them.
 */
package com.solrotix.marcus.media;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

// --------------------------------------------------------------------------
/**
 * Represents a collection of media items
 */
@XmlRootElement(name = "Media")
@XmlAccessorType(XmlAccessType.NONE)
public class MediaCollection<E>
    implements Iterable<E>, Serializable
{
    // --------------------------------------------------------------------------     

    private static final long serialVersionUID = 200803061417L;


    // --------------------------------------------------------------------------     
    /**
     * Generic status type for searches that have fetch limits or time outs.
     */
    @XmlType(name = "MediaCollection_Status")
    public static enum Status
    {
        /**
         * The default for every new collection; the other two values can be set only through
         * setSearchStatus or by unmarshalling.
         */
        SUCCESS,
        TOO_MANY_RESULTS,
        TIME_OUT
    }

    // --------------------------------------------------------------------------
    /**
     * List of items this class represents.
     */
    @XmlElementRefs(
    {
    // Each element is matched by its class's root element name, such as MediaAsset for
    // MediaAssetImpl, so the element name in the XML identifies which class is created when
    // reading.
    @XmlElementRef(name = "MediaItem", type = MediaItemImpl.class),
    @XmlElementRef(name = "MediaContainer", type = MediaContainerImpl.class),
    @XmlElementRef(name = "MediaAsset", type = MediaAssetImpl.class),
    @XmlElementRef(name = "MediaSnippet", type = MediaSnippetImpl.class),
    @XmlElementRef(name = "MediaPointer", type = MediaPointerImpl.class),
    @XmlElementRef(name = "MediaFragment", type = MediaFragmentImpl.class)
    })
    private List<E> collection = new ArrayList<E>();

    
    /**
     * Written as a child element; it starts as SUCCESS and is not copied by the constructor that
     * takes a collection.
     */
    @XmlElement(name = "media_collection_status")
    private Status status = Status.SUCCESS;


    // --------------------------------------------------------------------------
    /**
     * Creates a new {@code MediaCollection} object.
     */
    public MediaCollection()
    {
    }


    // --------------------------------------------------------------------------
    /**
     * Creates a new {@code MediaCollection} object.
     */
    public MediaCollection(Collection<E> collection)
    {
        // A null argument yields an empty collection. Elements are copied into this object's own
        // list, so later changes to the argument do not show here.
        if (collection != null) 
        {
            this.collection.addAll(collection);
        }
    }
    

    // --------------------------------------------------------------------------
    /**
     * add method.
     */
    public void add(int index, E element)
    {
        // Valid indexes run from 0 to size inclusive, so an index equal to size appends; anything
        // outside that range throws IndexOutOfBoundsException.
        this.collection.add(index, element);
    }
    

    // --------------------------------------------------------------------------
    /**
     * addAll method.
     */
    public boolean addAll(int index, Collection<? extends E> c)
    {
        // A null Collection is passed straight to ArrayList.addAll, unlike the MediaCollection
        // overload below, which returns false for null.
        return this.collection.addAll(index, c);
    }
    

    // --------------------------------------------------------------------------
    /**
     * addAll method.
     */
    public boolean addAll(int index, MediaCollection<? extends E> c)
    {
        if (c != null)
        {
            // toCollection returns the other collection's backing list, and ArrayList.addAll
            // copies it before inserting, so passing this same collection doubles its contents
            // instead of looping.
            return this.collection.addAll(index, c.toCollection());
        }
        return false;
    }
    

    // --------------------------------------------------------------------------
    /**
     * get method.
     */
    public E get(int index)
    {
        return this.collection.get(index);
    }
    

    // --------------------------------------------------------------------------
    /**
     * indexOf method.
     */
    public int indexOf(Object o)
    {
        // Matching uses the elements' equals, so for MediaAssetImpl any asset with the same UMID
        // is found, even if other fields differ.
        return this.collection.indexOf(o);
    }
    

    // --------------------------------------------------------------------------
    /**
     * lastIndexOf method.
     */
    public int lastIndexOf(Object o)
    {
        return this.collection.lastIndexOf(o);
    }
    

    // --------------------------------------------------------------------------
    /**
     * remove method. Removes the object at the specified position (index),
     * rather than the object that is equal to the int specified.
     */
    public E remove(int index)
    {
        // The int parameter selects this overload over remove(E). For example, remove(0) on a
        // collection of three removes the first element and shifts the other two down.
        return this.collection.remove(index);
    }
    

    // --------------------------------------------------------------------------
    /**
     * set method.
     */
    public E set(int index, E element)
    {
        return this.collection.set(index, element);
    }
    

    // --------------------------------------------------------------------------
    /**
     * subList method.
     */
    public List<E> subList(int fromIndex, int toIndex)
    {
        // Returns a view backed by this list, so changes through it show here; adding to or
        // removing from the collection directly invalidates the view.
        return this.collection.subList(fromIndex, toIndex);
    }


    //--------------------------------------------------------------------------
    /**
     * add method.
     */
    public boolean add(E o)
    {
        return this.collection.add(o);
    }


    //--------------------------------------------------------------------------
    /**
     * addAll method.
     */
    public boolean addAll(Collection<? extends E> c)
    {
        return this.collection.addAll(c);
    }


    //--------------------------------------------------------------------------
    /**
     * addAll method.
     */
    public boolean addAll(MediaCollection<? extends E> c)
    {
        if (c != null)
        {
            // As with the indexed overload, null gives false and nothing is added.
            return this.collection.addAll(c.toCollection());
        }
        return false;
    }

    
    //--------------------------------------------------------------------------
    /**
     * clear method.
     */
    public void clear()
    {
        this.collection.clear();
    }

    
    //--------------------------------------------------------------------------
    /**
     * contains method.
     */
    public boolean contains(Object o)
    {
        // Relies on equals, so the UMID-based equality of assets applies here too.
        return this.collection.contains(o);
    }


    //--------------------------------------------------------------------------
    /**
     * containsAll method.
     */
    public boolean containsAll(Collection<?> c)
    {
        return this.collection.containsAll(c);
    }


    //--------------------------------------------------------------------------
    /**
     * equals method.
     */
    public boolean equals(Object o)
    {
        // Collections with the same elements in the same order are equal; the status is ignored.
        return o instanceof MediaCollection && this.collection.equals(((MediaCollection<?>) o).collection);
    }


    //--------------------------------------------------------------------------
    /**
     * hashCode method.
     */
    public int hashCode()
    {
        // Consistent with equals, because both depend only on the element list.
        return this.collection.hashCode();
    }


    //--------------------------------------------------------------------------
    /**
     * isEmpty method.
     */
    public boolean isEmpty()
    {
        return this.collection.isEmpty();
    }


    //--------------------------------------------------------------------------
    /**
     * iterator method.
     */
    public Iterator<E> iterator()
    {
        // The iterator is the backing list's own, so its remove works on this collection, and
        // changing the collection while iterating makes the iterator throw
        // ConcurrentModificationException.
        return this.collection.iterator();
    }


    //--------------------------------------------------------------------------
    /**
     * remove method.
     */
    public boolean remove(E o)
    {
        // Removes only the first equal element and returns false if there is none.
        return this.collection.remove(o);
    }


    //--------------------------------------------------------------------------
    /**
     * size method.
     */
    public int size()
    {
        return this.collection.size();
    }


    //--------------------------------------------------------------------------
    /**
     * toArray method.
     */
    public E[] toArray(E[] a)
    {
        // If a is too short, a new array of the same runtime type is allocated and returned; if it
        // is longer, the slot after the last element is set to null.
        return this.collection.toArray(a);
    }


    //--------------------------------------------------------------------------
    /**
     * toCollection method.
     */
    public Collection<E> toCollection()
    {
        // Returns the backing list itself, not a copy, so changes made through it change this
        // collection; the cast only widens the static type.
        return (Collection<E>)this.collection;
    }


    //--------------------------------------------------------------------------
    /**
     * toList method.
     */
    public List<E> toList()
    {
        // The same backing list as toCollection, so the same write-through applies.
        return this.collection;
    }


    //--------------------------------------------------------------------------
    /**
     * sort method.
     */
    public void sort(Comparator<? super E> comparator)
    {
        // The sort is stable, so equal elements keep their order; a null comparator falls back to
        // the elements' natural ordering.
        Collections.sort(this.collection, comparator);
    }


    //--------------------------------------------------------------------------
    /**
     * Getter accessor for status 
     *
     * @return the status
     */
    public Status getSearchStatus()
    {
        return this.status;
    }


    //--------------------------------------------------------------------------
    /**
     * Setter accessor for status 
     *
     * @param status 
     */
    public void setSearchStatus(Status status)
    {
        this.status = status;
    }

    
    //--------------------------------------------------------------------------
    /**
     * toXML method.
     */
    public String toXML()
    {
        return toXML(this);
    }


    //--------------------------------------------------------------------------
    /**
     * toXML method.
     */
    public static String toXML(MediaCollection<?> collection)
    {
        try
        {
            StringWriter writer = new StringWriter();
    
            // The runtime class is always MediaCollection, and JAXB also pulls in the element
            // classes named in the XmlElementRefs. A new context is created on every call, which
            // is costly when called often.
            JAXBContext context = JAXBContext.newInstance(collection.getClass());
            Marshaller marshaller = context.createMarshaller();
            marshaller.marshal(collection, writer);
            return writer.toString();
        }
        catch (JAXBException e)
        {
            // The failure is printed, and null is returned instead of a partial document.
            e.printStackTrace();
        }
        return null;
    }


    //--------------------------------------------------------------------------
    /**
     * loadFromXML method. Unmarshals the collection using a context built
     * from the given classes.
     * 
     */
    @SuppressWarnings(
    { 
    "unchecked" 
    })
    public static MediaCollection loadFromXML(CharSequence xml, Class<?>[] classes)
        throws JAXBException
    {
        // The classes must include MediaCollection, or the Media root element cannot be bound; the
        // cast fails if the document's root maps to another class.
        JAXBContext context = JAXBContext.newInstance(classes);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return (MediaCollection<?>)unmarshaller.unmarshal(
                new StringReader(xml.toString()));
    }


    //--------------------------------------------------------------------------
    /**
     * loadFromXML method. Unmarshals the collection using a fixed set of
     * media element classes.
     * 
     */
    @SuppressWarnings(
    { 
    "unchecked" 
    })
    public static MediaCollection loadFromXML(CharSequence xml)
        throws JAXBException
    {
        // Besides the classes listed, JAXB also binds the classes reachable from MediaCollection's
        // annotations, including those named in its element references.
        JAXBContext context = JAXBContext.newInstance(
        		MediaCollection.class,
        		MediaElementImpl.class,
        		MediaContainerImpl.class,
        		MediaItemImpl.class
        		);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return (MediaCollection<?>)unmarshaller.unmarshal(
                new StringReader(xml.toString()));
    }
}
