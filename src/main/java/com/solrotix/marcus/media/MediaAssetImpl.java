/*
 * Holds a media asset's metadata as a JAXB-mapped bean and converts it to and from XML through one
 * shared JAXBUtil, built lazily on first use. AssetXmlAdapter lets fields typed as the MediaAsset
 * interface be marshalled by copying any other implementation into this class first. The nested
 * map adapter and ListKeySetType turn the external-id map into a list of entries, each keyed by a
 * type attribute, and back. Equality and hashing rest on the UMID, plus the duration when the
 * other object is a MediaSnippet. The two clone methods copy state into this instance from another
 * asset or from a MediaItem and return this.
 */
package com.solrotix.marcus.media;

import com.solrotix.util.JAXBUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Concrete Represents a logical media asset.
 * 
 */
@XmlRootElement(name = "MediaAsset")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "MediaAsset")
public class MediaAssetImpl
	implements MediaAsset {

	private static final long serialVersionUID = 200803121244L;

	/**
	 * Adapter to convert external MediaAsset to internal type for XML
	 * marshalling.
	 */
	public static class AssetXmlAdapter
		extends XmlAdapter<MediaAssetImpl, MediaAsset> {
		/**
		 * A null asset stays null and an existing MediaAssetImpl is returned as is, without a
		 * copy; any other implementation is copied field by field into a new instance so that JAXB
		 * sees the annotated fields.
		 */
		@Override
		public MediaAssetImpl marshal(MediaAsset asset)
			throws Exception {
			if (asset == null) return null;
			else if (asset instanceof MediaAssetImpl) return (MediaAssetImpl) asset;
			else {
				MediaAssetImpl impl = new MediaAssetImpl();
				return (MediaAssetImpl) impl.clone(asset);
			}
		}

		@Override
		public MediaAsset unmarshal(MediaAssetImpl impl)
			throws Exception {
			// No conversion is needed, because the unmarshalled MediaAssetImpl already implements
			// MediaAsset.
			return impl;
		}
	}

	/**
	 * Shared by all instances and by the static helpers; it is only assigned inside jaxbUtil().
	 */
	private static JAXBUtil jaxbUtil;

	@XmlElement(name = "Owner")
	private String owner;
	@XmlElement(name = "Category")
	private String category;
	@XmlElement(name = "Description")
	private String description;
	@XmlElement(name = "Duration", required = true)
	private Timecode duration;
	@XmlElement(name = "Title", required = true, nillable = false)
	private String title;
	@XmlAttribute(name = "UMID", required = true)
	private UMID umid;
	/**
	 * A primitive, so it defaults to false and is always written as an attribute, unlike the Date
	 * and String attributes, which are left out when null.
	 */
	@XmlAttribute(name = "archived")
	private boolean archived;
	@XmlAttribute(name = "hold_date")
	private Date holdDate;
	@XmlAttribute(name = "created")
	private Date created;
	@XmlAttribute(name = "modified")
	private Date modified;
	@XmlAttribute(name = "event_id")
	private String eventID;
	@XmlAttribute(name = "feed_id")
	private String feedID;

	/**
	 * Adapts the programmatic API for Hashmap(String,Set(String)) into an XML
	 * type.
	 */
	public static class HashMapofStringtoSetofStringsXmlAdapter
		extends XmlAdapter<ListKeySetType, HashMap<String, Set<String>>> {

		@Override
		public HashMap<String, Set<String>> unmarshal(ListKeySetType value) {
			// Each ReferenceType entry becomes one map key. If two entries carry the same type,
			// put replaces the earlier set, so the last one wins. The sets are stored as given,
			// not copied.
			HashMap<String, Set<String>> res = new HashMap<String, Set<String>>();

			for (ListKeySetType.KeySetType lkl : value.getListKeySet()) {
				res.put(lkl.getKey(), lkl.getSet());
			}
			return res;
		}

		@Override
		public ListKeySetType marshal(HashMap<String, Set<String>> value) {
			ListKeySetType res = new ListKeySetType();
			// getListKeySet returns the live list, so adding to lks fills res.
			List<ListKeySetType.KeySetType> lks = res.getListKeySet();
			for (Map.Entry<String, Set<String>> e : value.entrySet()) {
				ListKeySetType.KeySetType ks = new ListKeySetType.KeySetType();
				ks.setKey(e.getKey());
				ks.setSet(e.getValue());
				lks.add(ks);
			}
			return res;
		}
	}

	/**
	 * Represents a map of string sets in a form that JAXB can serialize using
	 * {@link HashMapofStringtoSetofStringsXmlAdapter}.
	 */
	@XmlAccessorType(XmlAccessType.NONE)
	public static class ListKeySetType {

		/**
		 * JAXB needs a no-argument constructor to create this type while unmarshalling.
		 */
		public ListKeySetType() {
		}

		private List<KeySetType> listKeySet;

		@XmlElement(name = "ReferenceType")
		public List<KeySetType> getListKeySet() {
			// Created on first access, so callers and JAXB always receive a list rather than null.
			if (listKeySet == null) {
				listKeySet = new ArrayList<KeySetType>();
			}
			return this.listKeySet;
		}

		@XmlAccessorType(XmlAccessType.NONE)
		public static class KeySetType {

			/**
			 * The map key is written as the type attribute, and each member of the set is written
			 * as its own ExternalId element.
			 */
			@XmlAttribute(name = "type")
			private String key;
			@XmlElement(name = "ExternalId")
			private Set<String> set;

			public String getKey() {
				return this.key;
			}

			public void setKey(String key) {
				this.key = key;
			}

			public Set<String> getSet() {
				return this.set;
			}

			public void setSet(Set<String> set) {
				this.set = set;
			}
		}
	}

	@XmlElement(name = "ExternalReferenceIds")
	@XmlJavaTypeAdapter(HashMapofStringtoSetofStringsXmlAdapter.class)
	private HashMap<String, Set<String>> externalIds = new HashMap<String, Set<String>>();

	public MediaAssetImpl() {
	}

	public MediaAssetImpl(MediaAsset mediaAsset) {
		this.clone(mediaAsset);
	}

	public MediaAssetImpl(MediaItem mediaItem) {
		this.clone(mediaItem);
	}

	public MediaAssetImpl(CharSequence xml)
		throws JAXBException {
		// fromXML parses into a separate object and does not read this instance's state, so
		// calling it from the constructor is fine; clone then copies the parsed fields in.
		clone(fromXML(xml));
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Timecode getDuration() {
		return duration;
	}

	public void setDuration(Timecode duration) {
		this.duration = duration;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public void setOwner(String owner) {
		this.owner = owner;
	}

	@Override
	public String getCategory() {
		return this.category;
	}

	@Override
	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public UMID getUMID() {
		return umid;
	}

	public void setUMID(UMID umid) {
		this.umid = umid;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean isArchived() {
		return this.archived;
	}

	@Override
	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	@Override
	public Date getHoldDate() {
		return holdDate;
	}

	@Override
	public void setHoldDate(Date holdDate) {
		this.holdDate = holdDate;
	}

	@Override
	public Date getCreated() {
		return this.created;
	}

	@Override
	public Date getModified() {
		return this.modified;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	@Override
	public boolean equals(Object object) {
		// The snippet branch is tested first, so an object that is a MediaSnippet never reaches
		// the UMID-only branch; there it must also carry a non-null duration equal to this one.
		// The == test makes two assets that both have a null UMID equal.
		if (object instanceof MediaSnippet) {
			MediaSnippet testSnippet = (MediaSnippet) object;
			boolean sameUMID =
				(this.getUMID() == testSnippet.getUMID())
					|| ((this.getUMID() != null) && this.getUMID().equals(testSnippet.getUMID()));
			return sameUMID && (testSnippet.getDuration() != null)
				&& testSnippet.getDuration().equals(this.getDuration());
		} else if (object instanceof MediaAsset) {
			MediaAsset testAsset = (MediaAsset) object;
			return (this.getUMID() == testAsset.getUMID())
				|| ((this.getUMID() != null) && this.getUMID().equals(testAsset.getUMID()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		UMID umid = this.getUMID();
		// The hash follows the UMID, so setting or changing the UMID of an asset held in a
		// hash-based collection changes its hash. Assets without a UMID are equal, and share one.
		return (umid != null) ? this.getUMID().hashCode() : 0;
	}

	/**
	 * Each property of the interface is copied by reference, so Dates, the Timecode, the UMID and
	 * the external-id sets are shared with the source. A null source leaves this unchanged. The
	 * instance is returned for chaining.
	 */
	public MediaAsset clone(MediaAsset asset) {

		if (asset != null) {
			this.setArchived(asset.isArchived());
			this.setDescription(asset.getDescription());
			this.setHoldDate(asset.getHoldDate());
			this.setTitle(asset.getTitle());
			this.setDuration(asset.getDuration());
			this.setUMID(asset.getUMID());
			this.setCategory(asset.getCategory());
			this.setCreated(asset.getCreated());
			this.setModified(asset.getModified());
			this.setOwner(asset.getOwner());

			this.setEventID(asset.getEventID());
			this.setFeedID(asset.getFeedID());
			this.setExternalReferenceIds(asset.getExternalReferenceIds());
		}
		return this;
	}

	/**
	 * MediaItem offers only a subset of the fields, so archived, hold date, event id, feed id and
	 * external ids keep their current values.
	 */
	public MediaAsset clone(MediaItem item) {
		if (item != null) {
			this.setDescription(item.getDescription());
			this.setTitle(item.getTitle());
			this.setDuration(item.getDuration());
			this.setUMID(item.getUMID());
			this.setCategory(item.getCategory());
			this.setCreated(item.getCreated());
			this.setModified(item.getModified());
			this.setOwner(item.getOwner());
		}
		return this;
	}

	@Override
	public String toXML() {
		return toXML(this);
	}

	public static String toXML(MediaAsset asset) {
		try {
			// On a JAXBException the stack trace is printed and null is returned instead of
			// throwing.
			return jaxbUtil().toXML(asset);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public MediaAsset fromXML(CharSequence xml)
		throws JAXBException {
		return loadFromXML(xml);
	}

	public static MediaAssetImpl loadFromXML(CharSequence xml)
		throws JAXBException {
		// The shared context also knows MediaSnippetImpl, and the cast succeeds only when the
		// parsed root is a MediaAssetImpl or one of its subtypes.
		return (MediaAssetImpl) jaxbUtil().loadFromXML(xml);
	}

	private static JAXBUtil jaxbUtil()
		throws JAXBException {
		if (jaxbUtil == null) {
			// The context is built once with both the asset and snippet classes and then reused by
			// toXML and loadFromXML.
			jaxbUtil = new JAXBUtil(new Class<?>[] { MediaAssetImpl.class, MediaSnippetImpl.class });
		}
		return jaxbUtil;
	}

	@Override
	public String getEventID() {
		return eventID;
	}

	@Override
	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	@Override
	public String getFeedID() {
		return feedID;
	}

	@Override
	public void setFeedID(String feedID) {
		this.feedID = feedID;
	}

	@Override
	public Map<String, Set<String>> getExternalReferenceIds() {
		return externalIds;
	}

	@Override
	public void setExternalReferenceIds(Map<String, Set<String>> ids) {
		// Null becomes a new empty map. A HashMap is kept by reference, so the caller's later
		// changes show here. Any other Map is copied into a new HashMap, but its sets are still
		// shared.
		if (ids == null) externalIds = new HashMap<String, Set<String>>();
		else if (ids instanceof HashMap<?, ?>) externalIds = (HashMap<String, Set<String>>) ids;
		else externalIds = new HashMap<String, Set<String>>(ids);
	}

}
