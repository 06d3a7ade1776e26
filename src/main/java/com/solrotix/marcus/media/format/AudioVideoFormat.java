/*
 * Describes a combined format that exposes its video and audio parts as separate nested format
 * objects.
 */
package com.solrotix.marcus.media.format;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Combined audio and video format attributes.
 */
@XmlJavaTypeAdapter(AudioVideoFormatImpl.AudioVideoFormatXmlAdapter.class)
public interface AudioVideoFormat extends MediaFormat {
    VideoFormat getVideoFormat();
    AudioFormat getAudioFormat();
}
