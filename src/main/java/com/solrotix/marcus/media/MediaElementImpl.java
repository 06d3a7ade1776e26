/*
 * Concrete, JAXB-mapped holder for an element's common metadata: identifier, title, dates, owner,
 * location, deleted flag and container flag. Any other MediaElement is converted by copying it
 * into a new instance through clone, which ElementXmlAdapter uses before marshalling. XML reading
 * and writing go through one JAXBUtil that is built lazily and knows the four element classes, so
 * a root of any of those types can be parsed. Equality and hashing depend only on the resource
 * name.
 */
package com.solrotix.marcus.media;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.util.JAXBUtil;

import java.util.Date;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

@XmlRootElement(name = "MediaElement")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "MediaElement")
public class MediaElementImpl
    implements MediaElement
{
    // Static Fields
    //
    private static final long serialVersionUID = 200802251417L;
    /**
     * Created on the first call to jaxbUtil() and reused by all later conversions.
     */
    private static JAXBUtil jaxbUtil;

    // Instance Fields
    //
    @XmlElement(name = "identifier")
    private ResourceName id;

    /**
     * Protected so that subclass constructors can set it: the default constructor sets it to true,
     * and MediaItemImpl sets it to false.
     */
    @XmlAttribute(
            required = true
    )
    protected boolean isContainer;

    @XmlElement(
            required = true,
            nillable = false
    )
    private String title;

    @XmlAttribute(
            required = true
    )
    private Date created;

    @XmlAttribute(
            required = true
    )
    private boolean deleted;

    @XmlElement
    private ResourceName location;

    @XmlAttribute
    private Date modified;

    @XmlElement
    private String owner;

    // Static Types
    //
    public static class ElementXmlAdapter
        extends XmlAdapter<MediaElementImpl, MediaElement>
    {
        /**
         * Instances of this class are returned as they are; any other implementation is copied
         * into the matching concrete class.
         */
        public MediaElementImpl marshal(MediaElement mediaElement)
            throws Exception
        {
            if (mediaElement == null) return null;
            if (mediaElement instanceof MediaElementImpl) return (MediaElementImpl)mediaElement;
            // The subtype checks must come before the generic fallback or the item, container and
            // list fields would be lost. MediaItem is tested first, so an object implementing
            // several of these is marshalled as an item; a list is a container, so it is tested
            // before the container.
            if (mediaElement instanceof MediaItem) return (MediaItemImpl)new MediaItemImpl().clone(mediaElement);
            if (mediaElement instanceof MediaList) return (MediaListImpl)new MediaListImpl().clone(mediaElement);
            if (mediaElement instanceof MediaContainer) return (MediaContainerImpl)new MediaContainerImpl().clone(mediaElement);

            // Only the base fields survive this copy.
            return (MediaElementImpl)new MediaElementImpl().clone(mediaElement);
        }

        public MediaElement unmarshal(MediaElementImpl mediaElementImpl)
            throws Exception
        {
            // No conversion is needed, because the bound class already implements the interface.
            return mediaElementImpl;
        }
    }

    // Constructors
    //
    protected MediaElementImpl() {
        // A plain element starts out as a container; clone never copies this flag, so it keeps the
        // value set by the constructor.
        isContainer = true;
    }

    protected MediaElementImpl(
            CharSequence xml
    ) throws JAXBException
    {
        this();
        // The XML is parsed into a separate object and its fields are copied here, so the
        // container flag read from the XML is not applied to this instance.
        clone(fromXML(xml));
    }

    // Instance Methods
    //
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public ResourceName getResourceName() {
        return id;
    }

    public void setResourceName(ResourceName id) {
        this.id = id;
    }

    public ResourceName getLocation() {
        return location;
    }

    public void setLocation(ResourceName location) {
        this.location = location;
    }

    public Date getModified() {
        // An element that was never modified reports its creation date; a null creation date then
        // gives null.
        return modified == null ? created : modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isContainer() {
        return isContainer;
    }

    public boolean isItem() {
        return ! isContainer;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Copies seven fields through the source's getters and returns this for chaining. Because
     * getModified falls back to created, a copy has its modified field set explicitly, even when
     * the source's own field is null.
     */
    public MediaElement clone(MediaElement from) {
        setResourceName(from.getResourceName());
        setTitle(from.getTitle());
        setCreated(from.getCreated());
        setDeleted(from.isDeleted());
        setLocation(from.getLocation());
        setModified(from.getModified());
        setOwner(from.getOwner());

        return this;
    }

    public MediaElement fromXML(CharSequence xml) throws JAXBException {
        // Returns a newly parsed element and leaves this one unchanged.
        return loadFromXML(xml);
    }

    public String toXML() {
        return toXML(this);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MediaElement)) return false;
        final ResourceName thisIdentifier = getResourceName();
        final ResourceName thatIdentifier = ((MediaElement)other).getResourceName();
        // The null check lets two elements without a name compare equal, through the identity
        // test; one null name and one non-null name compare unequal.
        return ((thisIdentifier != null && thatIdentifier != null && thisIdentifier.equals(thatIdentifier))
                || thisIdentifier == thatIdentifier);
    }

    public int hashCode() {
        ResourceName identifier = getResourceName();
        // Equal names give equal hashes, which matches equals; elements without a name share one.
        if (identifier != null) return identifier.hashCode();
        return 0;
    }

    // Static Methods
    //
    public static String toXML(MediaElement mediaElement) {
        try {
            return jaxbUtil().toXML(mediaElement);
        }
        catch (JAXBException e) {
            // Conversion failures are printed and turned into a null result, so callers must check
            // for null instead of catching an exception.
            e.printStackTrace();
            return null;
        }
    }

    public static MediaElementImpl loadFromXML(CharSequence xml) throws JAXBException {
        // The cast requires the parsed root to be a MediaElementImpl or one of its subclasses.
        return (MediaElementImpl)jaxbUtil().loadFromXML(xml);
    }

    private static JAXBUtil jaxbUtil() throws JAXBException {
        // All four classes are registered, so the one context can write and read items, containers
        // and lists as well as plain elements.
        return jaxbUtil == null
               ? jaxbUtil = new JAXBUtil(new Class[] {
                        MediaElementImpl.class,
                        MediaContainerImpl.class,
                        MediaItemImpl.class,
                        MediaListImpl.class
               })
               : jaxbUtil;
    }
}
