package com.solrotix.marcus.media;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.format.MediaFormat;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB marshals through ItemXmlAdapter, which copies foreign implementations into MediaItemImpl.
 */
@XmlJavaTypeAdapter(MediaItemImpl.ItemXmlAdapter.class)
public interface MediaItem
    extends MediaElement, Serializable
{
	/**
	 * MediaItemImpl starts every item at OK.
	 */
	public static enum Status { OK, WARNING, ERROR }

	public String getCategory();

    public void setCategory(String category);

    /**
     * In MediaItemImpl this falls back to the item's own resource name when no original is set.
     */
    public ResourceName getOriginal();

	public boolean isComplete();

    public String getDescription();

    public void setDescription(String description);

    public Timecode getDuration();

    public UMID getUMID();

	public Status getStatus();

    /**
     * The name of the media format recorded for this item.
     *
     * @return the name of the MediaFormat for this item -or- null if unknown
     */
	public String getMediaFormatName();

    /**
     * The definition recorded for this item.
     *
     * @return the Definition -or- NOT_APPLICABLE if not known
     */
	public MediaFormat.Definition getDefinition();

    /**
     * Extra properties keyed by column name. Values must be Serializable so the item itself stays
     * serializable.
     */
    public void setOther(String column, Serializable value);

    public Serializable getOther(String column);

    public String[] getOtherColumns();

    public void setOthers(Map<String, Serializable> properties);
}
