package com.solrotix.marcus.media;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Interface for a media portal media asset.<br>
 * <br>
 * A media asset represents a logical asset, which may have physical copies at
 * one or more repositories. See {@link ResourceName} and
 * {@link MediaItem}. A media asset is uniquely identified by a UMID. This
 * implies that the owner keeps the UMID - the owner can be the repository
 * storage or content management system. See {@link UMID}.
 * 
 */
@XmlJavaTypeAdapter(MediaAssetImpl.AssetXmlAdapter.class)
public interface MediaAsset
	extends Serializable {
	/**
	 * Implementations compare assets by this value alone; MediaAssetImpl.equals and hashCode look
	 * at nothing else.
	 */
	public UMID getUMID();

	public Date getCreated();

	public Date getModified();

	public String getEventID();

	public void setEventID(String eventID);

	public String getFeedID();

	public void setFeedID(String feedID);

	public boolean isArchived();

	public void setArchived(boolean archived);

	public Date getHoldDate();

	public void setHoldDate(Date holdDate);

	/**
	 * There is no setter for duration here, so copies made through MediaAssetImpl.clone carry it
	 * across.
	 */
	public Timecode getDuration();

	public String getDescription();

	public void setDescription(String description);

	public String getTitle();

	public void setTitle(String title);

	public String getCategory();

	public void setCategory(String category);

	public String getOwner();

	public void setOwner(String owner);

	public String toXML();

	/**
	 * In MediaAssetImpl this returns a newly parsed asset and leaves the receiver unchanged, so
	 * callers must use the returned object.
	 */
	public MediaAsset fromXML(CharSequence xml)
		throws JAXBException;

	/**
	 * Returns a list of external keys that identify the asset to external
	 * systems. The keys cannot be duplicated and cannot be the UMID. It is used
	 * to map to the keys in other system.
	 * 
	 * @return a Map of non-UMID reference Ids grouped by external system (e.g.:
	 *         CMS).
	 */
	public Map<String, Set<String>> getExternalReferenceIds();

	/**
	 * Sets the external identities of this asset to allow external systems to
	 * look up using keys that are not the UMID.
	 * 
	 * @param referenceIds
	 */
	public void setExternalReferenceIds(Map<String, Set<String>> referenceIds);
}
