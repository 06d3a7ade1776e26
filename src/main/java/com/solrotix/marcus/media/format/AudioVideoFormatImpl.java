/*
 * Pairs one video format and one audio format under a single named media format, and reports its
 * type as AUDIO_VIDEO. The two parts are written as nested child elements named after the
 * referenced implementation classes, while the inherited name and other base fields stay
 * attributes. The nested adapter turns any AudioVideoFormat into this class before marshalling,
 * and equality compares the base fields and then both parts.
 */
package com.solrotix.marcus.media.format;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

@XmlRootElement(name= "AudioVideoFormat")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "AudioVideoFormat" )
public class AudioVideoFormatImpl extends MediaFormatImpl implements AudioVideoFormat {
     private static final long serialVersionUID = 200901291601L;

    /**
     * Element references make each part appear under its own root element name, AudioFormat or
     * VideoFormat, rather than inside a wrapper named after the field.
     */
    @XmlElementRef(type=VideoFormatImpl.class)
    private VideoFormat videoFormat;

    @XmlElementRef(type=AudioFormatImpl.class)
    private AudioFormat audioFormat;

    public static class AudioVideoFormatXmlAdapter extends XmlAdapter<AudioVideoFormatImpl, AudioVideoFormat> {
        @Override
        public AudioVideoFormatImpl marshal(AudioVideoFormat mediaFormat) throws Exception {
            if( mediaFormat == null ) {
                return null;
            }
            if( mediaFormat instanceof AudioVideoFormatImpl ) {
                return (AudioVideoFormatImpl)mediaFormat;
            }
            return new AudioVideoFormatImpl(mediaFormat);
        }

        @Override
        public AudioVideoFormat unmarshal(AudioVideoFormatImpl mediaFormat) throws Exception {
            return mediaFormat;
        }
    }

    public AudioVideoFormatImpl() {
    }

    /**
     * Copies the base fields, then stores the source's audio and video parts by reference; either
     * part may be null.
     */
    public AudioVideoFormatImpl(AudioVideoFormat format) {
        super(format);
        this.setAudioFormat(format.getAudioFormat());
        this.setVideoFormat(format.getVideoFormat());
    }

    public void setVideoFormat(VideoFormat videoFormat) {
        this.videoFormat = videoFormat;
    }

    public void setAudioFormat(AudioFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    @Override
    public FormatType getType() {
        return FormatType.AUDIO_VIDEO;
    }

    /**
     * Each part is compared null-safely by delegating to its own equals, so two null audio parts
     * match, while a null part and a non-null part do not.
     */
    public boolean equals(Object that){
        boolean result = super.equals(that);
        if(result && that instanceof AudioVideoFormat) {
            AudioVideoFormat thatFormat = (AudioVideoFormat) that;
            boolean audioEquals = this.getAudioFormat() == null? thatFormat.getAudioFormat() == null : this.getAudioFormat().equals(thatFormat.getAudioFormat());
            boolean videoEquals = this.getVideoFormat() == null? thatFormat.getVideoFormat() == null : this.getVideoFormat().equals(thatFormat.getVideoFormat());
            result = result && videoEquals ;
            result = result && audioEquals ;
        } else {
            result = false;
        }
        return result;
    }
}
