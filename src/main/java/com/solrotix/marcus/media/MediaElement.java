/*
 * Read-only view of a media element's metadata, with a title setter and XML conversion. The item
 * and container flags tell which kind of element it is. For JAXB, the type adapter maps any
 * implementation to the concrete MediaElementImpl before it is written.
 */
package com.solrotix.marcus.media;

import com.solrotix.marcus.locator.ResourceName;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The adapter makes JAXB marshal implementations it does not know through MediaElementImpl.
 */
@XmlJavaTypeAdapter(MediaElementImpl.ElementXmlAdapter.class)
public interface MediaElement
        extends Serializable
{
    public boolean isContainer();

    public boolean isItem();

    public Date getCreated();

    public ResourceName getResourceName();

    public ResourceName getLocation();

    public Date getModified();

    public String getTitle();

    public String getOwner();

    /**
     * @return true if this mediaElement has been deleted
     */
    public boolean isDeleted();

    public void setTitle(String title);

    public String toXML();

    public MediaElement fromXML(CharSequence xml) throws JAXBException;
}
