/*
 * Base media format carrying a name, display name, container format and definition as XML
 * attributes of a MediaFormat element, and the entry point for turning any format into or out of
 * XML. The nested adapter reads getType and hands each object to the matching subtype adapter, so
 * marshalling a subtype yields that subtype's element. toXML builds a JAXB context from the
 * object's runtime class. loadFromXML parses with DTD and external entity support turned off and
 * lets the registered classes choose the result class from the root element name.
 */
package com.solrotix.marcus.media.format;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@XmlRootElement(name="MediaFormat")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="MediaFormat")
public class MediaFormatImpl implements MediaFormat {
    private static final long serialVersionUID = 200904151151L;

    /**
     * Adapter used to add additional types to to the media portal web service.
     */
    public static class MediaFormatXmlAdapter extends XmlAdapter<MediaFormatImpl, MediaFormat> {
        @Override
        public MediaFormatImpl marshal(MediaFormat mediaFormat) throws Exception {
            if( mediaFormat == null ) {
                return null;
            }
            // getType must agree with the interface the object implements: a format that reports
            // AUDIO but is not an AudioFormat fails the cast with a ClassCastException. UNKNOWN,
            // which this class itself reports, falls to the default branch.
            switch( mediaFormat.getType() ) {
                case AUDIO : {
                    AudioFormatImpl.AudioFormatXmlAdapter audioFormatXmlAdapter = new AudioFormatImpl.AudioFormatXmlAdapter();
                    return audioFormatXmlAdapter.marshal((AudioFormat) mediaFormat);
                }
                case VIDEO : {
                    VideoFormatImpl.VideoFormatXmlAdapter videoFormatXmlAdapter = new VideoFormatImpl.VideoFormatXmlAdapter();
                    return videoFormatXmlAdapter.marshal((VideoFormat) mediaFormat);
                }
                case AUDIO_VIDEO: {
                    AudioVideoFormatImpl.AudioVideoFormatXmlAdapter audioVideoFormatXmlAdapter = new AudioVideoFormatImpl.AudioVideoFormatXmlAdapter();
                    return audioVideoFormatXmlAdapter.marshal((AudioVideoFormat) mediaFormat);
                }
                case MIXED : {
                    MixedFormatImpl.MixedFormatXmlAdapter mixedFormatXmlAdapter = new MixedFormatImpl.MixedFormatXmlAdapter();
                    return mixedFormatXmlAdapter.marshal((MixedFormat) mediaFormat);
                }
                default: {
                    // Only formats that are not already this class are copied, so a plain instance
                    // is marshalled as it is.
                    if( mediaFormat instanceof MediaFormatImpl) {
                        return (MediaFormatImpl) mediaFormat;
                    }
                    return new MediaFormatImpl(mediaFormat);
                }
            }
        }

        @Override
        public MediaFormat unmarshal(MediaFormatImpl mediaFormat) throws Exception {
            return mediaFormat;
        }
    }

    @XmlAttribute
    protected String name;
    @XmlAttribute(name = "display_name")
    protected String displayName;

    @XmlAttribute(name="container_format")
    private MediaFormat.ContainerFormat containerFormat;

    @XmlAttribute(name="definition")
    private Definition definition;

    public MediaFormatImpl() {
    }

    /**
     * setName runs while displayName is still null, so it first fills displayName with the name;
     * the next call then overwrites it with the source's display name, even when that is null. For
     * example, a source named "wav" with no display name ends with a display name of null.
     */
    public MediaFormatImpl(MediaFormat format) {
        this.setName(format.getName());
        this.setDisplayName(format.getDisplayName());
        this.setContainerFormat(format.getContainerFormat());
        this.setDefinition(format.getDefinition());
    }

    public MediaFormatImpl(String name, String displayName) {
        this.setName(name);
        this.setDisplayName(displayName);
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Defaults the display name to the name only when none is set yet; a later call never replaces
     * an existing display name.
     */
    public void setName(String name) {
        this.name = name;
        if(this.getDisplayName() == null) {
            this.setDisplayName( name );
        }
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public ContainerFormat getContainerFormat() {
        return containerFormat;
    }

    public void setContainerFormat(ContainerFormat containerFormat) {
        this.containerFormat = containerFormat;
    }

    @Override
    public FormatType getType() {
        return FormatType.UNKNOWN;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * An unset definition reads as NOT_APPLICABLE, so equals treats null and NOT_APPLICABLE as the
     * same.
     */
    public Definition getDefinition() {
        return definition != null? definition : Definition.NOT_APPLICABLE;
    }

    public void setDefinition(Definition definition) {
        this.definition = definition;
    }

    /**
     * Enums are compared by identity through the getters and names are compared null-safely.
     * Display name is not part of equality, so formats that differ only in display name are equal.
     */
    public boolean equals(Object that){
        boolean result = true;
        if(that instanceof MediaFormat) {
            MediaFormat thatFormat = (MediaFormat) that;
            result = result && (this.getContainerFormat() == thatFormat.getContainerFormat());
            result = result && (this.getDefinition() == thatFormat.getDefinition());
            if(this.getName() != null) {
                result = result && (thatFormat.getName() != null && this.getName().equals(thatFormat.getName()));
            } else {
                result = result && (thatFormat.getName() == null);
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public MediaFormat fromXML(CharSequence charSequence ) throws JAXBException
    {
        return MediaFormatImpl.loadFromXML(charSequence);
    }

    @Override
    public String toXML()  {
        return MediaFormatImpl.toXML(this);
    }

    @Override
    public int hashCode() {
        if(this.name != null)
            return this.name.hashCode();
        return 0;
    }

    /**
     * Because the context comes from format.getClass(), the root element is that class's own, for
     * example AudioFormat for an AudioFormatImpl. A JAXB failure is printed and null is returned
     * instead of an exception.
     */
    public static String toXML(MediaFormat format)  {
        try {
            StringWriter stringWriter = new StringWriter();
            JAXBContext jc = JAXBContext.newInstance(format.getClass());
            Marshaller marshaller = jc.createMarshaller();
            marshaller.marshal(format, stringWriter);
            return stringWriter.toString();
        } catch (JAXBException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The classes array decides which root elements are recognised. The result is cast to
     * MediaFormatImpl, so each class passed should be this class or a subclass.
     */
    public static MediaFormatImpl loadFromXML(CharSequence xmlAsset, Class<?>[] classes) throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(classes);
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        // Parse without DTDs or external entities
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Turning off DTD processing and external entities keeps the parser from reading documents
        // or entities that the input refers to.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader streamReader;
        try {
            streamReader = inputFactory.createXMLStreamReader( new StringReader(xmlAsset.toString()) );
        } catch (XMLStreamException e) {
            // Stream creation failures are wrapped so callers handle a single JAXBException type.
            throw new JAXBException(e);
        }
        return (MediaFormatImpl)unmarshaller.unmarshal( streamReader );
    }

    /**
     * Registers the base class and all four subclasses, so the root element name selects the
     * result class: an AudioVideoFormat root yields an AudioVideoFormatImpl.
     */
    public static MediaFormatImpl loadFromXML(CharSequence xmlAsset) throws JAXBException {
        return loadFromXML(xmlAsset, new Class[] { MediaFormatImpl.class, AudioFormatImpl.class, VideoFormatImpl.class, AudioVideoFormatImpl.class, MixedFormatImpl.class });
    }
}
