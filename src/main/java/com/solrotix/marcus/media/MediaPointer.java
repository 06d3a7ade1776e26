package com.solrotix.marcus.media;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A MediaPointer acts as the pointer to the associated MediaAssets and is used to store timecode
 * information.
 * 
 *
 * @param <T> Pointed MediaAsset
 * @see com.solrotix.marcus.media.MediaSnippet
 */
@XmlJavaTypeAdapter(MediaPointerImpl.MediaPointerXmlAdapter.class)
public interface MediaPointer<T> extends Serializable {
    /**
     * End timecode pointer
     * 
     * @return the endTimeCode
     */
	public Timecode getEndingFrame();

    /**
     * Pointed Asset
     * 
     * @return the resource
     */
	public T getSource();

    /**
     * Start timecode pointer
     * 
     * @return the startTimeCode
     */
	public Timecode getStartingFrame();
}
