/*
 * Holds the properties of a video format and binds them through JAXB to XML attributes on a
 * VideoFormat element. The nested adapter maps the VideoFormat interface onto this class for JAXB,
 * and copies other implementations through the copy constructor. The scan method is stored once as
 * the progressive flag, and interlaced is read as its opposite. Equality adds aspect ratio,
 * resolution, scan method, bit rate, bit-rate mode and encoding to the base comparison.
 */
package com.solrotix.marcus.media.format;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Concrete implementation of VideoFormat JAXB annotated to be converted to XML.
 */
@XmlRootElement(name = "VideoFormat")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "VideoFormat")
public class VideoFormatImpl extends MediaFormatImpl implements VideoFormat {

	public static class VideoFormatXmlAdapter extends XmlAdapter<VideoFormatImpl, VideoFormat> {

		/**
		 * Null stays null, an instance of this class is written as it is, and any other
		 * VideoFormat is first copied into a new instance.
		 */
		@Override
		public VideoFormatImpl marshal(VideoFormat format) throws Exception {
			if (format == null)
				return null;
			if (format instanceof VideoFormatImpl)
				return (VideoFormatImpl) format;
			return new VideoFormatImpl(format);
		}

		@Override
		public VideoFormat unmarshal(VideoFormatImpl format) throws Exception {
			return format;
		}
	}

	private static final long serialVersionUID = 200901291601L;

	@XmlAttribute
	protected String encoding;

	@XmlAttribute(name = "bit_rate")
	protected long bitRate;

	@XmlAttribute()
	protected boolean variable;

	@XmlAttribute(name = "frame_rate")
	private float frameRate;

	@XmlAttribute(name = "aspect")
	private Dimension aspectRatio;

	@XmlAttribute
	private Dimension resolution;

	@XmlAttribute
	private boolean progressive;
	
	/**
	 * Each field keeps its Java default until it is set, so numbers start at zero, flags at false
	 * and references at null.
	 */
	public VideoFormatImpl() {}

	/**
	 * Copies the base fields, then copies each video property through its setter.
	 */
	public VideoFormatImpl(VideoFormat format) {
		super(format);

		this.setBitRate(format.getBitRate());
		this.setEncoding(format.getEncoding());
		this.setVariableBitRate(format.isVariableBitRate());
		this.setFrameRate(format.getFrameRate());
		this.setAspectRatio(format.getAspectRatio());
		this.setResolution(format.getResolution());
		this.setProgressive(format.isProgressive());
	}

	@Override
	public Dimension getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(Dimension aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	@Override
	public Dimension getResolution() {
		return resolution;
	}

	public void setResolution(Dimension resolution) {
		this.resolution = resolution;
	}

	@Override
	public boolean isProgressive() {
		return progressive;
	}

	public void setProgressive(boolean progressive) {
		this.progressive = progressive;
	}

	@Override
	public boolean isInterlaced() {
		// Derived from the single progressive field, so a new instance, whose flag defaults to
		// false, reports itself as interlaced.
		return !progressive;
	}
	
	@Override
	public String getEncoding() {
		return encoding;
	}
	
	@Override
	public boolean isVariableBitRate() {
		return variable;
	}

	@Override
	public long getBitRate() {
		return bitRate;
	}
	
	public void setBitRate(long bitrate) {
		this.bitRate = bitrate;
	}

	public void setVariableBitRate(boolean variable) {
		this.variable = variable;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public float getFrameRate() {
		return this.frameRate;
	}

	public void setFrameRate(final float frameRate) {
		this.frameRate = frameRate;
	}

	@Override
	public FormatType getType() {
		return FormatType.VIDEO;
	}

	@Override
	public boolean equals(Object that) {
		if (that instanceof VideoFormat && super.equals(that)) {
			VideoFormat thats = (VideoFormat)that;

			// Aspect ratios match, as do resolutions, when both are null or when they are equal by
			// their own equals.
			boolean aspect = (this.getAspectRatio() == null) 
					? (thats.getAspectRatio() == null)
							: this.getAspectRatio().equals(thats.getAspectRatio());

			boolean resolution = (this.getResolution() == null) 
					? (thats.getResolution() == null)
							: this.getResolution().equals(thats.getResolution());

			if (aspect && resolution
					&& isProgressive() == thats.isProgressive()
					&& getBitRate() == thats.getBitRate()
					&& isVariableBitRate() == thats.isVariableBitRate()) {
				// Encodings match when both are null, or when both are non-null and equal. Frame
				// rate is not among the compared values.
				return (getEncoding() != null) 
						? ((thats.getEncoding() != null) && (getEncoding().equals(thats.getEncoding())))
								: (thats.getEncoding() == null);
			}
		}

		return false;
	}
}
