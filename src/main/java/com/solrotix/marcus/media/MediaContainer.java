package com.solrotix.marcus.media;

import com.solrotix.marcus.media.format.MediaFormat;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

// --------------------------------------------------------------------------
/**
 *  The generic Container to store other containers or resource references, 
 *  such as a playlist. A data collection can be used as a source or 
 *  destination, but not for the operations required by a resource.
 */
@XmlJavaTypeAdapter(MediaContainerImpl.ContainerXmlAdapter.class)
public interface MediaContainer extends MediaElement
{
    // ------------------------------------------------------------------------
    /**
     * Returns whether this container can operate as a source.
     * 
     * @return {@code true} is readable.
     */
    public boolean isReadable();

    // ------------------------------------------------------------------------
    /**
     * Returns whether this container can operate as a destination.
     * 
     * @return {@code true} is writable.
     */
    public boolean isWritable();

    
    // ------------------------------------------------------------------------
    /**
     * Returns a list of format names that this container supports, if available.
     * 
     * @return a list of supported formats by name.
     */
    public List<String> getSupportedFormats();

    
    // ------------------------------------------------------------------------
    /**
     * If the supported formats have been specified, return a default format 
     * for a given definition.
     * 
     * @param definition 
     * @return the format of that definition
     */
    public String getDefaultFormatFor(MediaFormat.Definition definition);
    

    
}
