/*
 * JAXB-mapped media item: it adds to the base element metadata the original, description,
 * duration, category, UMID, status, definition, format name, completeness and a free-form property
 * map. Copying goes through clone: the base fields come first, and the item fields are copied only
 * when the source is a MediaItem. A second clone overload fills descriptive fields from a
 * MediaAsset. Several getters supply defaults (original, duration, definition), and the duration
 * and property map are created on first access, so copies receive those defaults as explicit
 * values.
 */
package com.solrotix.marcus.media;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.util.xml.HashMapXmlAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "MediaItem")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "MediaItem")
public class MediaItemImpl
	extends MediaElementImpl
	implements MediaItem
{
	// Static Fields
	//
	private static final long serialVersionUID = 200904291655L;

	// Static Types
	//
	public static class ItemXmlAdapter
		extends XmlAdapter<MediaItemImpl, MediaItem>
	{
		/**
		 * Returns the same object for this class; any other MediaItem is copied into a new
		 * instance.
		 */
		public MediaItemImpl marshal(MediaItem mediaElement) throws Exception {
			if (mediaElement == null) return null;
			if (mediaElement instanceof MediaItemImpl) return (MediaItemImpl)mediaElement;
			else return (MediaItemImpl)new MediaItemImpl().clone(mediaElement);
		}

		public MediaItem unmarshal(MediaItemImpl mediaElementImpl) throws Exception {
			return mediaElementImpl;
		}
	}

	// Instance Fields
	//
	@XmlElement(name = "original")
	private ResourceName original;

	@XmlElement(name = "description")
	private String description;

	/**
	 * Stored as TimecodeImpl so that JAXB can bind it; the getter fills in a default when it is
	 * null.
	 */
	@XmlElement(name = "duration", required = true)
	private TimecodeImpl duration;

	@XmlElement(name = "category")
	private String category;

	@XmlAttribute(name = "umid", required = false)
	private UMID umid;

	/**
	 * Created only on first access through _otherProperties(), so it stays null until a property
	 * is set or read.
	 */
	@XmlElement (name ="properties")
	@XmlJavaTypeAdapter(HashMapXmlAdapter.class)
	private HashMap<String, Serializable> otherProperties;

    @XmlAttribute(name = "complete", required = true)
	private boolean complete;

    @XmlAttribute(name = "media_item_status")
	private Status status = Status.OK;

    /**
     * May be null; the getter reports NOT_APPLICABLE in that case.
     */
    @XmlAttribute(name = "definition")
	private MediaFormat.Definition definition;

    @XmlAttribute(name = "media_format_name")
	private String formatName;

	// Constructors
	//
	public MediaItemImpl()
	{
		// Marks the instance as an item, although isContainer and isItem are also overridden to
		// return constants.
		isContainer = false;
	}

	public MediaItemImpl(MediaItem toClone)
	{
		this();
		clone(toClone);
	}

	public MediaItemImpl(CharSequence xml) throws JAXBException
	{
		this();
		// As in the base class, the parsed object's fields are copied into this instance rather
		// than this instance being parsed directly.
		clone(fromXML(xml));
	}

	// Instance Methods
	//

    public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

    public ResourceName getOriginal() {
		// When no original is recorded, the item's own resource name is used.
		if (original != null) return original;
		else return getResourceName();
	}

	public void setOriginal(ResourceName original) {
		this.original = original;
	}

	public void setComplete(boolean completeness) {
		complete = completeness;
	}

	public boolean isComplete() {
		return complete;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description){
		this.description = description;
	}

	public Timecode getDuration() {
		// Uses the same default timecode that setDuration stores for null.
		if (duration == null) duration = new TimecodeImpl(30, false,0L);
		return duration;
	}

	public void setDuration(Timecode duration) {
		// A TimecodeImpl is kept by reference, so later changes to it are visible here; other
		// Timecode types are turned into a new TimecodeImpl.
		if (duration == null) this.duration = new TimecodeImpl(30, false,0L);
		else if(duration instanceof TimecodeImpl) this.duration = (TimecodeImpl)duration;
		else this.duration = new TimecodeImpl(duration);
	}

	public UMID getUMID() {
		return umid;
	}

	public void setUMID(UMID umid) {
		this.umid = umid;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getMediaFormatName() {
		return formatName;
	}

	public void setMediaFormatName(String formatName) {
		this.formatName = formatName;
	}

	public MediaFormat.Definition getDefinition() {
		return definition != null ? definition : MediaFormat.Definition.NOT_APPLICABLE;
	}

	public void setDefinition(MediaFormat.Definition definition) {
		this.definition = definition;
	}

    public void setOther(String column, Serializable value) {
		// The map is created on demand; it is a HashMap, so a null key or a null value is
		// accepted.
		_otherProperties().put(column, value);
	}

    public Serializable getOther(String column) {
		return _otherProperties().get(column);
	}

    public String[] getOtherColumns() {
		// Returns a snapshot array of the keys; changing the array does not affect the map.
		return _otherProperties().keySet().toArray(new String[0]);
	}

	public MediaElement clone(MediaElement from)
	{
		super.clone(from);
		// A source that is not an item contributes only the base fields, and the item fields keep
		// their current values.
		if (from instanceof MediaItem) {
			MediaItem item = (MediaItem)from;
			// Because of the getter fallbacks, a copy stores the source's name as original, a
			// non-null definition and a non-null duration, even when the source leaves them unset.
			setOriginal(item.getOriginal());
			setDescription(item.getDescription());
			setDuration(item.getDuration());
			setCategory(item.getCategory());
			setUMID(item.getUMID());
			setMediaFormatName(item.getMediaFormatName());
			setDefinition(item.getDefinition());
			setStatus(item.getStatus());

			// copy all other properties
			for (String column : item.getOtherColumns()) {
				// Properties are merged into the existing map: keys missing from the source stay,
				// and values are shared, not duplicated.
				setOther(column, item.getOther(column));
			}

			setComplete(item.isComplete());
		}
		return this;
	}

	public MediaItem clone(MediaAsset asyncAsset)
	{
		// Copies eight descriptive fields from the asset; the resource name, location, deleted
		// flag, original, status, format fields and properties are left as they were.
		setTitle(asyncAsset.getTitle());
		setCategory(asyncAsset.getCategory());
		setDescription(asyncAsset.getDescription());
		setCreated(asyncAsset.getCreated());
		setDuration(asyncAsset.getDuration());
		setModified(asyncAsset.getModified());
		setUMID(asyncAsset.getUMID());
		setOwner(asyncAsset.getOwner());
		return this;
	}

    protected HashMap<String, Serializable> _otherProperties()
	{
		if (otherProperties == null) otherProperties = new HashMap<String, Serializable>();
		return otherProperties;
	}

    public void setOthers(Map<String, Serializable> properties) {
		// Merges into the existing entries, with later values replacing earlier ones for the same
		// key; a null map makes putAll throw NullPointerException.
		_otherProperties().putAll(properties);
	}

	public String getDisplayName(){
		// Calling getDuration here creates the default duration if none is set; a null title
		// appears as the text "null".
		return getTitle() + " [" + getDuration() + "]";
	}

	/**
	 * Short Display Name for display
	 * @return shortened Display name
	 */
	public String getShortDisplayName()
	{
		// Currently returns exactly the same text as getDisplayName.
		return getDisplayName();
	}

	public int getType() {
		return ResourceName.TYPE_MEDIA_ITEM;
	}

	public boolean isContainer()
	{
		// Fixed result, whatever value the inherited isContainer field holds.
		return false;
	}
	public boolean isItem()
	{
		return true;
	}

}
