package com.solrotix.marcus.media.format;

import java.io.Serializable;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This adapter is used wherever a field or parameter is declared as MediaFormat. It picks the
 * concrete Impl from getType().
 */
@XmlJavaTypeAdapter(MediaFormatImpl.MediaFormatXmlAdapter.class)
public interface MediaFormat extends Serializable
{
    public static final String FORMAT_NAME_ANY = "Any";

    public enum FormatType {
        AUDIO,
        VIDEO,
        AUDIO_VIDEO,
        MIXED,
        UNKNOWN
    }
    
    public enum Definition {
        SD,
        HD,
        MIXED,
        NOT_APPLICABLE
    }

    public enum ContainerFormat {
        CONTAINER_AIFF("audio/x-aiff", "aiff","aif","aifc" ),
        CONTAINER_WAV("audio/x-wav", "wav" ),
        CONTAINER_MXF("application/mxf", "mxf" ),
        CONTAINER_TIFF("image/tiff", "tif", "tiff" ),
        CONTAINER_GIF("image/gif", "gif" ),
        CONTAINER_JPEG("image/jpeg", "jpg", "jpeg", "jpe" ),
        CONTAINER_ASF("video/x-ms-asf", "asf", "asr", "asx" ),
        CONTAINER_WMA("audio/x-ms-wma", "wma" ),
        CONTAINER_WMV("video/x-ms-wmv", "wmv" ),
        CONTAINER_QUICKTIME("video/quicktime", "mov", "qt" ),
        CONTAINER_AVI("video/x-msvideo", "avi"),
        CONTAINER_DVR_MS("video/x-ms-dvr","dvr-ms"),
        CONTAINER_MPEG2_TS("video/mpeg","mpg","mpeg","mpeg2","mp2","mpa","mpe","mpv2","m2p"),
        CONTAINER_MPEG4("video/mp4","mp4","mpeg4","mpg4","mpv4"),
        /**
         * Extensions are not unique: this constant repeats CONTAINER_MPEG4's list, so an extension
         * alone does not identify a container.
         */
        CONTAINER_MS_MPEG4("video/x-msmpeg","mp4","mpeg4","mpg4","mpv4"),
        CONTAINER_OGG("application/ogg","ogg", "ogm"),
        CONTAINER_FLV("video/flv","flv"),
        CONTAINER_FLI("video/fli","fli"),
        CONTAINER_VOB("video/dvd","vob"),
        CONTAINER_DIVX("video/x-divx","divx"),
        CONTAINER_XVID("video/x-xvid","xvid"),
        CONTAINER_MOTION_JPEG("video/mj2","mj2", "mjp2"),
        CONTAINER_TAR("application/x-tar","tar"),
        CONTAINER_3GPP("video/3gpp","3gp"),
        CONTAINER_ZIP("application/zip","zip");
        
        
        public String mime;
        private String[] extensions;

        ContainerFormat(String mime, String ... extensions )
        {
            this.mime = mime;
            this.extensions = extensions;
        }

        /**
         * The first listed extension is the default, so reordering a constant's list changes it.
         * Every constant declares at least one extension.
         */
        public String defaultExtension()
        {
            return extensions.length > 0? extensions[0] : null;
        }

        /**
         * This returns the constant's own array, so writing into it alters the constant for every
         * user.
         */
        public String[] extensions() {
            return extensions.length > 0? extensions : null;
        }
    }


    public MediaFormat.ContainerFormat getContainerFormat();

    /**
     * Returns the machine name of the format.
     * @return
     */
    public String getName();
    /**
     * Return the human readable name of the format.
     * @return
     */
    public String getDisplayName();

    /**
     * Return the type
     * @return
     */
    public FormatType getType();

    /**
     * The shown implementation never returns null; an unset definition reads as NOT_APPLICABLE.
     */
    public Definition getDefinition();

    /**
     * Creates a new MediaFormat object from the supplied XML charsequence object.  The value must be some type of
     * MediaFormat object.
     * @param charSequence
     * @return MediaFormat object or a subclass object representing the supplied value.
     * @throws javax.xml.bind.JAXBException
     */
    public MediaFormat fromXML(CharSequence charSequence) throws JAXBException;

    /**
     * Creates a XML version of this object with no extra whitespace or line feeds.
     * @return the formatted XML
     */
    public String toXML();
}
