/*
 * Holds a media item's descriptive metadata as a JAXB-mapped, serializable bean and converts it to
 * and from XML and MediaItem objects. It is filled through setters, through clone methods that
 * copy a MediaItem or MediaAsset into this object, or by unmarshalling. toMediaItem builds a new
 * MediaItemImpl from the stored values. All static XML methods share one lazily built JAXBUtil,
 * and loading turns item or asset documents into metadata.
 */
package com.solrotix.marcus.media.movement;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaAssetImpl;
import com.solrotix.marcus.media.MediaCollection;
import com.solrotix.marcus.media.MediaFragment;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaItemImpl;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.media.format.AudioFormatImpl;
import com.solrotix.marcus.media.format.AudioVideoFormatImpl;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.media.format.MediaFormatImpl;
import com.solrotix.marcus.media.format.MixedFormatImpl;
import com.solrotix.marcus.media.format.VideoFormatImpl;
import com.solrotix.marcus.util.xml.HashMapXmlAdapter;
import com.solrotix.util.JAXBUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * With access type NONE, only annotated members are mapped, so definition and formatName reach XML
 * only through the annotated getMediaFormatName and getDefinition.
 */
@XmlRootElement(name="MediaItemMetadata")
@XmlAccessorType(XmlAccessType.NONE) 
@XmlType(name="MediaItemMetadata")
public class MediaItemMetadata implements Serializable {
	private static final long serialVersionUID = 201002111321l;

	private static JAXBUtil jaxbUtil;

	@XmlAttribute(name="umid", required=false)
	private UMID umid;
	
	@XmlAttribute(name="media_item_status", required=false)
    private MediaItem.Status status = MediaItem.Status.OK;
	
	@XmlAttribute(name="created", required=true)
	private Date created;
	
	@XmlAttribute(name="modified", required=true)
	private Date modified;
	
	@XmlAttribute(name="complete", required=true)
	private boolean complete;
	
    /**
     * Fallback that getDefinition uses only while format is null.
     */
    private MediaFormat.Definition definition;
	
	/**
	 * Fallback that getMediaFormatName returns only while format is null; setMediaFormat also
	 * copies the format's name here.
	 */
	private String formatName;
	
	@XmlElement(required=true, nillable=false)
	private String title;
	
	@XmlElement
	private String owner;
	
	@XmlElement(name="original")
	private ResourceName original;
	
	@XmlElement(name="description")
	private String description;
	
	@XmlElement(name="duration", required=true)
	private Timecode duration;
	
	@XmlElement(name="category")
	private String category;

	/**
	 * Created on demand by _otherProperties, so it can be null until a property is added.
	 */
	@XmlElement(name="properties")
	@XmlJavaTypeAdapter(HashMapXmlAdapter.class)
	private HashMap<String, Serializable> otherProperties;
    
    @XmlElementRefs(
    {
    		@XmlElementRef(type=AudioFormatImpl.class),
    		@XmlElementRef(type=AudioVideoFormatImpl.class),
    		@XmlElementRef(type=MixedFormatImpl.class),
    		@XmlElementRef(type=VideoFormatImpl.class),
    		@XmlElementRef(type=MediaFormatImpl.class)
    })
	private MediaFormat format;
	
	//Support for Media fragments
	@XmlElement(name="Fragments", type=MediaCollection.class)
	private MediaCollection<MediaFragment<ResourceName>> mediaFragments;
	
	public MediaItemMetadata() {
	}
	/**
	 * Copies from the item with no MediaFormat, so the format name and definition come from the
	 * item's stored values.
	 */
	public MediaItemMetadata(MediaItem item)
	{
		this.clone(item);
	}
	
	public MediaItemMetadata(MediaItem item, MediaFormat format)
	{
		this.clone( item, format );
	}
	public MediaItemMetadata(MediaAsset asset)
	{
		this.clone(asset);
	}
	public UMID getUMID() {
		return umid;
	}
	public void setUMID(UMID umid) {
		this.umid = umid;
	}
	public MediaItem.Status getStatus() {
		return status;
	}
	public void setStatus(MediaItem.Status status) {
		this.status = status;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	public Date getModified() {
		return modified;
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
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public ResourceName getOriginal() {
		return original;
	}
	public void setOriginal(ResourceName original) {
		this.original = original;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Timecode getDuration() {
		return duration;
	}
	public void setDuration(Timecode duration) {
		this.duration = duration;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public MediaFormat getMediaFormat()
    {
    	return this.format;
    }
	
    /**
     * A null format leaves formatName as it was, so getMediaFormatName then returns the last name
     * set.
     */
    public void setMediaFormat( MediaFormat format )
    {
    	this.format = format;
    	if ( this.format != null ) {
    		this.formatName = format.getName();
    	}
    }
    
    public void setComplete(boolean complete) {
    	this.complete = complete;
    }
    
    public boolean isComplete() {
    	return complete;
    }
    
    /**
     * A second value for the same column replaces the first.
     */
    public void setOther(String column, Serializable value)
	{
		this._otherProperties().put(column, value);
	}
	
	public Serializable getOther(String column)
	{
		return this._otherProperties().get(column);
	}
	
	/**
	 * Returns a new array of the current keys in HashMap order, which is unspecified; the array is
	 * empty when no property was set.
	 */
	public String[] getOtherColumns()
	{
		return this._otherProperties().keySet().toArray(new String[0]);
	}
	
	/**
	 * Merges into the existing properties rather than replacing them; keys already present take
	 * the new values.
	 */
	public void setOtherProperties(Map<String, Serializable> properties)
	{
		this._otherProperties().putAll(properties);
	}
	
	@XmlAttribute(name="media_format_name")
    public String getMediaFormatName() {
        // A set format always wins over the stored name: with a format named A and a stored name
        // B, this returns A.
        if ( this.format == null )
        {
        	return this.formatName;
        }
        
        return this.format.getName();
    }
    
    protected void setMediaFormatName(String formatName) {
        this.formatName = formatName;
    }
    
    @XmlAttribute(name="definition")
    public MediaFormat.Definition getDefinition() {
    	// Order of choice: the format's definition, then the stored one, then NOT_APPLICABLE when
    	// neither exists.
    	if ( this.format == null ) {
    		return this.definition != null ? this.definition : MediaFormat.Definition.NOT_APPLICABLE;
    	}
		return this.format.getDefinition();
    }
    
	protected void setDefinition(MediaFormat.Definition definition) {
		this.definition = definition;
	}
	
	public MediaCollection<MediaFragment<ResourceName>> getMediaFragments()
	{
		return this.mediaFragments;
	}
	
	public void setMediaFragments(MediaCollection<MediaFragment<ResourceName>> mediaFragments)
	{
		this.mediaFragments = mediaFragments;
	}
	
	public void setType(String type)
	{
	
	}
	
	/**
	 * Taken from the container format's default extension; null when there is no format or no
	 * container format.
	 */
	public String getType()
	{
		return this.format != null && this.format.getContainerFormat() != null ? this.format.getContainerFormat().defaultExtension() : null;
	}
	
	/**
	 * Builds a new, non-deleted MediaItemImpl named and placed by the arguments and filled from
	 * this metadata; only the format's name and definition go across, not the MediaFormat object
	 * or the fragments.
	 */
	public MediaItem toMediaItem(ResourceName resourceName, ResourceName location)
	{
		MediaItemImpl item = new MediaItemImpl();
		item.setResourceName(resourceName);
		item.setDeleted(false);
		item.setLocation(location);
		
		item.setCategory(this.getCategory());
		item.setComplete(this.isComplete());
		item.setCreated(this.getCreated());
		item.setDefinition(this.getDefinition());
		item.setDescription(this.getDescription());
		item.setDuration(this.getDuration());
		item.setMediaFormatName(this.getMediaFormatName());
		item.setModified(this.getModified());

		// Without a recorded original, the item counts as its own original, so resourceName is
		// used.
		if ( this.getOriginal() == null ) {
			item.setOriginal(resourceName);
		}
		else {
			item.setOriginal(this.getOriginal());
		}
		for (String column : this.getOtherColumns()) {
			item.setOther(column, this.getOther(column));	
		}
		
		item.setOwner(this.getOwner());
		item.setStatus(this.getStatus());
		item.setTitle(this.getTitle());
		item.setUMID(this.getUMID());
		
		return item;	
	}
	
	/**
	 * Fills this object and returns this, not a copy; fields the item does not overwrite keep
	 * their values.
	 */
	public MediaItemMetadata clone( MediaItem item )
	{
		return this.clone(item, null);
	}
	
	public MediaItemMetadata clone( MediaItem item, MediaFormat mediaFormat )
	{
		this.setCategory(item.getCategory());
		this.setComplete(item.isComplete());
		this.setCreated(item.getCreated());
		this.setDefinition(item.getDefinition());
		this.setDescription(item.getDescription());
		this.setDuration(item.getDuration());
	
		this.setMediaFormat(mediaFormat);
		// This runs after setMediaFormat, so the item's name replaces mediaFormat's name in the
		// stored field. The getter still reports mediaFormat's name whenever mediaFormat is not
		// null.
		this.setMediaFormatName(item.getMediaFormatName());
		
		this.setModified(item.getModified());
		this.setOriginal(item.getOriginal());
	
		// Adds the item's extra properties to those already held; columns with other names are
		// kept.
		for (String column : item.getOtherColumns()) {
			this.setOther(column, item.getOther(column));
		}
		
		this.setOwner(item.getOwner());
		this.setStatus(item.getStatus());
		this.setTitle(item.getTitle());
		this.setUMID(item.getUMID());

		return this;
	}
	
	
	/**
	 * Forces complete to true; format, original, status and extra properties keep their current
	 * values.
	 */
	public MediaItemMetadata clone( MediaAsset asset )
	{
		this.setCategory(asset.getCategory());
		this.setComplete(true);
		this.setCreated(asset.getCreated());
		this.setDescription(asset.getDescription());
		this.setDuration(asset.getDuration());
		this.setModified(asset.getModified());
		this.setOwner(asset.getOwner());
		this.setTitle(asset.getTitle());
		this.setUMID(asset.getUMID());
		
		return this;
	}
	
	/**
	 * Leaves this object unchanged; the parsed result is a separate instance.
	 */
	public MediaItemMetadata fromXML(CharSequence xml) throws JAXBException {
		return loadFromXML(xml);
	}
	
	public String toXML() {
		return toXML(this);
	}
	
	// *** STATIC METHODS FOR WORKING WITH THIS BEAN
	
	
	public static String toXML(MediaItemMetadata metadata)
	{
		
		// Failures in building JAXBUtil or in marshalling print a stack trace and return null
		// instead of throwing.
		try {
			return jaxbUtil().toXML(metadata);
		} 
		catch (JAXBException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes UTF-8 text; any failure, including a file that cannot be opened, is rethrown wrapped
	 * in a RuntimeException.
	 */
	public static void toXML(MediaItemMetadata metadata, File out)
	{
		OutputStream stream = null;
		Writer writer = null;
		try {
			stream = new FileOutputStream(out);
			writer = new OutputStreamWriter(stream, "UTF-8");
			jaxbUtil().toXML(metadata, writer);
			writer.flush();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			// The writer is closed before the stream it wraps, and errors while closing are
			// swallowed so they cannot replace an exception already in flight.
			if (writer != null) try { writer.close(); } catch (Exception e) { }
			if (stream != null) try { stream.close(); } catch (Exception e) { }
		}
	}
	
	public static void toXML(MediaItemMetadata metadata, OutputStream out)
	{
		
		// A failure is only printed, so the caller cannot tell whether anything was written.
		try {
			jaxbUtil().toXML(metadata, out);
		} 
		catch (JAXBException e) {
			e.printStackTrace();
		}
	}
	
	public static void toXML(MediaItemMetadata metadata, Writer out)
	{	
		try {
			jaxbUtil().toXML(metadata, out);
		} 
		catch (JAXBException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The unmarshalled root may be metadata, an item or an asset; toMediaItemMetadata turns it
	 * into metadata.
	 */
	public static MediaItemMetadata loadFromXML(Reader in) throws JAXBException 
	{
		return toMediaItemMetadata(jaxbUtil().loadFromXML(in));
	}
	
	public static MediaItemMetadata loadFromXML(InputStream in) throws JAXBException
	{
		return toMediaItemMetadata(jaxbUtil().loadFromXML(in));
	}
	
	/**
	 * Reads the file as UTF-8; a JAXBException passes through unchanged, while other failures,
	 * such as a missing file, are wrapped in one.
	 */
	public static MediaItemMetadata loadFromXML(File in) throws JAXBException 
	{
		InputStream stream = null;
		Reader reader = null;
		try {
			stream = new FileInputStream(in);
			reader = new InputStreamReader(stream, "UTF-8");
			return toMediaItemMetadata(jaxbUtil().loadFromXML(reader));
		}
		catch (JAXBException e) {
			throw e;
		}
		catch (Exception e) {
			throw new JAXBException(e);
		}
		finally {
			if (reader != null) try { reader.close(); } catch (Exception e) { }
			if (stream != null) try { stream.close(); } catch (Exception e) { }
		}
	}
	
	public static MediaItemMetadata loadFromXML(CharSequence xml) throws JAXBException
	{
		return toMediaItemMetadata(jaxbUtil().loadFromXML(xml));
	}
	
	/**
	 * Creates the map on first use so that the extra-property methods never see null.
	 */
	private HashMap<String, Serializable> _otherProperties()
	{
		if (this.otherProperties == null) {
			this.otherProperties = new HashMap<String, Serializable>();
		}
		return this.otherProperties;
	}
	
	// ** PRIVATE STATIC METHODS TO ABSTRACT MEDIAITEM DOMAIN OBJECTS
	
	private static JAXBUtil jaxbUtil() throws JAXBException
	{
		// Built on first use and then shared by all instances; its three classes are the root
		// types that toMediaItemMetadata accepts.
		if (jaxbUtil == null) {
			jaxbUtil = new JAXBUtil(
				new Class[] { MediaItemMetadata.class, MediaItemImpl.class, MediaAssetImpl.class }
			);
		}
		return jaxbUtil;
	}

	/**
	 * MediaItem is tested before MediaAsset, so an object implementing both is copied as an item.
	 * Anything else, including null, raises a JAXBException naming its class or "null".
	 */
	private static MediaItemMetadata toMediaItemMetadata(Object object) throws JAXBException
	{
		if (object instanceof MediaItemMetadata) {
			return (MediaItemMetadata)object;
		}
		else if (object instanceof MediaItem) {
			return new MediaItemMetadata((MediaItem)object);
		}
		else if (object instanceof MediaAsset) {
			return new MediaItemMetadata((MediaAsset)object);
		}
		else {
			throw new JAXBException("\"" + (object != null ? object.getClass().getName() : "null") + "\" is not a supported metadata format.");
		}
	}
}
