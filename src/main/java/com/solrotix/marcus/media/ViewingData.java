package com.solrotix.marcus.media;

import java.io.Serializable;
import java.net.URL;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Viewing data for an item: a URL and the name of the media format
 * that the URL refers to.
 */
@XmlRootElement(name = "ViewingData")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType( name = "ViewingData" )
public class ViewingData
implements Serializable
{	
	/** Serialization identifier */
	private static final long serialVersionUID = 200909151736L;
	
	/** The URL for the viewing data */
	@XmlElement( name = "url" )
	private URL url;
	
	/** The media format formatName */
	@XmlAttribute( name = "media_format_name" )
	private String formatName;
	
	/**
	 * Protected no-argument constructor for XML un-marshalling
	 */
	protected ViewingData()
	{
		// No operation to perform
	}
	
	/**
	 * 
	 * @param url The URL link for the viewing data
	 * @param formatName The media format name that is type referenced
	 */
	public ViewingData( URL url, String formatName )
	{
		// Both values are stored as given, with no check for null.
		super();
		this.url = url;
		this.formatName = formatName;
	}


	/**
	 * Get the URL for this viewing data
	 * 
	 * @return the URL for this viewing data
	 */
	public URL getUrl() {
		// May be null after un-marshalling when the url element is absent.
		return url;
	}

	/**
	 * Get the format name (type reference) for this viewing data
	 * 
	 * @return the format name (type reference) for this viewing data
	 */
	public String getFormat()
	{
		// Comes from the media_format_name attribute when un-marshalled, and may be null if it is
		// missing.
		return formatName;
	}
	
}
