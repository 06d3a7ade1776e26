package com.solrotix.marcus.media;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Represents a Snippet which applies a timecode to an existing Asset identified by its UMID.
 * 
 * 
 * @see MediaAsset
 */
@XmlJavaTypeAdapter(MediaSnippetImpl.MediaSnippetXmlAdapter.class)
public interface MediaSnippet extends MediaAsset,  MediaPointer<UMID> {
    /**
     * Gets the friendly name for the snippet, if one exists.
     */
    public String getSnippetName();
}
