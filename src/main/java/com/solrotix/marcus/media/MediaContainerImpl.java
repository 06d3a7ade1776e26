package com.solrotix.marcus.media;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.format.MediaFormat;

import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

// --------------------------------------------------------------------------
/**
 * The generic Container to store other containers or resource references, 
 * such as a playlist, or a library.
 * <p>
 * A data collection can be used as a source or destination, but not for the 
 * operations required by a resource.
 */
@XmlRootElement(name="MediaContainer")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "MediaContainer")
public class MediaContainerImpl extends MediaElementImpl implements MediaContainer
{

    private static final long serialVersionUID = 200906091829L;
    

    /**
     * Container external interface to XML mapper.
     */
    public static class ContainerXmlAdapter extends XmlAdapter<MediaContainerImpl, MediaContainer>
    {
        /**
         * Only MediaContainerImpl carries the XML mapping, so other implementations are copied
         * through clone into a new instance first.
         */
        @Override
        public MediaContainerImpl marshal(MediaContainer container) throws Exception 
        {
            if (container == null)
            {
                return null;
            }
            else if (container instanceof MediaContainerImpl)
            {
                return (MediaContainerImpl)container;
            }
            else
            {
                MediaContainerImpl impl = new MediaContainerImpl();
                return (MediaContainerImpl)impl.clone(container); 
            }
        }

        @Override
        public MediaContainer unmarshal(MediaContainerImpl impl) throws Exception 
        {
            // The parsed object is returned as is, with no copy.
            return impl;
        }
    }

    
    
    /**
     * Readability.
     */
    @XmlAttribute private boolean readable = true;

    /**
     * Writability.
     */
    @XmlAttribute private boolean writable = true;

    
    // --------------------------------------------------------------------------     
    /**
     * List of readable formats' names.
     */
    @XmlElement(name = "SupportedFormat") private List<String> supportedFormats;

    
    // --------------------------------------------------------------------------     
    /**
     * List of default formats for each definition type by name.
     */
    @XmlElement(name = "DefaultFormat", nillable = true) 
    private String[] defaultFormats = new String[MediaFormat.Definition.values().length]; 

    
    // ------------------------------------------------------------------------
    /**
     * Creates a new {@code MediaContainerImpl} object.
     */
    public MediaContainerImpl()
    {
        super();
        // isItem == false => is Container
        super.isContainer = true;
    }

    
    // ------------------------------------------------------------------------
    /**
     * Creates a new {@code MediaContainerImpl} object.
     * 
     * @param xml 
     */
    public MediaContainerImpl(CharSequence xml) 
            throws JAXBException 
    {
        // Parsing yields a separate object whose state is then copied into this one through
        // clone.
        super();
        clone(fromXML(xml));
    }

    
    // ------------------------------------------------------------------------
    /**
     * Returns a short display version of the actual resource name, undeclined.
     * 
     * @return a short display name
     */
    public String getDisplayName()
    { 
        // Gives the title, so it is null whenever no title has been set.
        return getTitle();
    }


    // ------------------------------------------------------------------------
    /**
     * Returns a short display version of the actual resource name.
     * 
     * @return a short display name
     */
    public String getShortDisplayName()
    { 
        return getDisplayName();
    }


    // ------------------------------------------------------------------------
    /**
     * Retrieves the element type code specified in {@link MediaElement}.
     * 
     * @return the integer definition to differentiate the different types of 
     *         media elements in a collection.
     */
    public int getType()
    {
        return ResourceName.TYPE_MEDIA_CONTAINER;
    }


    // ------------------------------------------------------------------------
    /**
     * Returns whether this container can operate as a source.
     * 
     * @return {@code true} is readable.
     */
    public boolean isReadable()
    {
        return this.readable;
    }

    // ------------------------------------------------------------------------
    /**
     * Returns whether this container can operate as a destination.
     * 
     * @return {@code true} is writable.
     */
    public boolean isWritable()
    {
        return this.writable;
    }

    /**
     * Setter accessor for readable 
     *
     * @param readability set the readability.
     */
    public void setReadable(boolean readability)
    {
        this.readable = readability;
    }

    // ------------------------------------------------------------------------
    /**
     * Setter accessor for writable 
     *
     * @param writability set the writability
     */
    public void setWritable(boolean writability)
    {
        this.writable = writability;
    }


    // ------------------------------------------------------------------------
    /**
     * Getter accessor for supportedFormats 
     *
     * @return the supported formats by name.
     */
    public List<String> getSupportedFormats()
    {
        // Returns the stored list itself, or null if none was ever set.
        return this.supportedFormats;
    }



    // ------------------------------------------------------------------------
    /**
     * Setter accessor for supportedFormats 
     *
     * @param formats set the formats by name.
     */
    public void setSupportedFormats(List<String> formats)
    {
        // The list is kept by reference, not copied.
        this.supportedFormats = formats;
    }


    // ------------------------------------------------------------------------
    /**
     * Returns the default format name stored for a given definition, or
     * {@code null} if none has been set.
     * 
     * @param definition 
     * @return the format of that definition
     */
    public String getDefaultFormatFor(MediaFormat.Definition definition)
    {
        // The slots are indexed by enum ordinal. Reordering or inserting Definition constants
        // moves which stored name belongs to which definition, including names read back from
        // DefaultFormat elements. A null definition throws NullPointerException.
        return defaultFormats[definition.ordinal()];
    }
    

    // ------------------------------------------------------------------------
    /**
     * Setter accessor for DefaultFormatfor  
     *
     * @param definition 
     * @param formatName default format name
     */
    public void setDefaultFormatFor(MediaFormat.Definition definition, String formatName)
    {
        // Storing null clears the default for that definition.
        defaultFormats[definition.ordinal()] = formatName;
    }

    // ------------------------------------------------------------------------
    /**
     * Copies the element's fields and, from a container, its readability, writability, supported
     * formats and default formats.
     */
    public MediaElement clone(MediaElement from)
    {
        super.clone(from);
        if (from instanceof MediaContainer)
        {
            MediaContainer container = (MediaContainer) from;
            setReadable(container.isReadable());
            setWritable(container.isWritable());
            setSupportedFormats(container.getSupportedFormats());
            if (from instanceof MediaContainerImpl)
            {
                // as read from XML, with as many slots as it has DefaultFormat elements
                defaultFormats = ((MediaContainerImpl) from).defaultFormats.clone();
            }
            else
            {
                for (MediaFormat.Definition definition : MediaFormat.Definition.values())
                {
                    setDefaultFormatFor(definition, container.getDefaultFormatFor(definition));
                }
            }
        }
        return this;
    }


    // ------------------------------------------------------------------------
    /**
     * Returns whether this resource is a container.
     * 
     * @return true if this is a container.
     */
    public boolean isContainer()
    {
        // Always true for this class, whatever the isContainer flag in the superclass holds.
        return true;
    }


    // ------------------------------------------------------------------------
    /**
     * Returns whether this resource is an item.
     * 
     * @return true if this is a resource.
     */
    public boolean isItem()
    {
        // Always false, consistent with isContainer above.
        return false;
    }


}
