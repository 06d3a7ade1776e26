/*
 * Holds the audio attributes of a media format on top of the name, display name, container format
 * and definition inherited from MediaFormatImpl, and binds them to XML attributes of an
 * AudioFormat element. Because the access type is NONE, only annotated fields are written, so a
 * new field needs its own annotation. The nested adapter is the one the AudioFormat interface's
 * type-adapter annotation names, and it turns any AudioFormat into this class before marshalling.
 * Equality extends the base comparison with every audio field.
 */
package com.solrotix.marcus.media.format;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Audio format consists of
 *  Container format information
 *  encoding
 *  bitrate
 *  frame rate
 *  channels
 *  sample rate.
 */
@XmlRootElement(name= "AudioFormat")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "AudioFormat" )
public class AudioFormatImpl extends MediaFormatImpl implements AudioFormat {

    private static final long serialVersionUID = 200901291601L;
    
    //format type
    @XmlAttribute
    protected String encoding;

    //Frame related info
    @XmlAttribute(name = "bit_rate")
    protected long bitRate;

    /**
     * Written as the attribute "variable" because no name is given, and read and written through
     * isVariableBitRate and setVariableBitRate rather than a same-named accessor pair.
     */
    @XmlAttribute
    protected boolean variable;

    @XmlAttribute(name = "frame_rate")
    private float frameRate;

    //channel related info
    @XmlAttribute
    private int channels;

    //Sample rate
    @XmlAttribute(name = "sample_rate")
    private int sampleRate;



    public static class AudioFormatXmlAdapter extends XmlAdapter<AudioFormatImpl, AudioFormat> {
        @Override
        public AudioFormatImpl marshal(AudioFormat mediaFormat) throws Exception {
            if( mediaFormat == null ) {
                return null;
            }
            if( mediaFormat instanceof AudioFormatImpl ) {
                return (AudioFormatImpl)mediaFormat;
            }
            return new AudioFormatImpl(mediaFormat);
        }

        @Override
        public AudioFormat unmarshal(AudioFormatImpl mediaFormat) throws Exception {
            return mediaFormat;
        }
    }


    public AudioFormatImpl() {
    }

    /**
     * Copies the base fields through the superclass constructor, then each audio field through the
     * interface getters; format must not be null.
     */
    public AudioFormatImpl(AudioFormat format) {
        super(format);
        this.setBitRate(format.getBitRate());
        this.setEncoding(format.getEncoding());
        this.setVariableBitRate(format.isVariableBitRate());
        this.setFrameRate(format.getFrameRate());
        this.setChannels(format.getChannels());
        this.setSampleRate(format.getSampleRate());
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean isVariableBitRate() {
        return variable;
    }

    public long getBitRate() {
        return bitRate;
    }

    public void setBitRate(long bitRate) {
        this.bitRate = bitRate;
    }

    public void setVariableBitRate(boolean variableBitRate) {
        this.variable = variableBitRate;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    @Override
    public FormatType getType() {
        return FormatType.AUDIO;
    }

    /**
     * Starts from the base comparison of container format, definition and name, then requires
     * every audio field to match; an argument that is not an AudioFormat is never equal. Encoding
     * is compared null-safely: two null encodings match, but null against a value does not. The
     * inherited hashCode uses only the name, which stays consistent because equal formats share a
     * name.
     */
    public boolean equals(Object that){
        boolean result = super.equals(that);
        if(result && that instanceof AudioFormat) {
            AudioFormat thatFormat = (AudioFormat) that;
            result = result && (thatFormat.getBitRate() == this.getBitRate());
            result = result && (thatFormat.getChannels() == this.getChannels());
            result = result && (thatFormat.getFrameRate() == this.getFrameRate());
            result = result && (thatFormat.getSampleRate() == this.getSampleRate());
            result = result && (thatFormat.isVariableBitRate() == this.isVariableBitRate());
            if(this.getEncoding() != null) {
                result = result && (thatFormat.getEncoding() != null && this.getEncoding().equals(thatFormat.getEncoding()));
            } else {
                result = result && (thatFormat.getEncoding() == null);
            }
        } else {
            result = false;
        }
        return result;
    }
}
