package com.solrotix.marcus.media.format;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB cannot bind an interface, so this adapter turns every AudioFormat into an AudioFormatImpl
 * when marshalling.
 */
@XmlJavaTypeAdapter(AudioFormatImpl.AudioFormatXmlAdapter.class)
public interface AudioFormat extends MediaFormat{
    /**
     * Returns the audio encoding
     * @return the name of the encoding
     */
    String getEncoding();

    /**
     * Frame Rate.
     * @return
     */
    float getFrameRate();

    /**
     * Bit rate of the audio.
     * @return
     */
    long getBitRate();

    /**
     * True if the audio is variable bit rate encoding.
     * @return
     */
    boolean isVariableBitRate();

    /**
     * Returns the sample rate of the source.
     * @return
     */
    int getSampleRate();
    
    /**
     * Number of audio channels in the source.
     * @return
     */
    int getChannels();
}
