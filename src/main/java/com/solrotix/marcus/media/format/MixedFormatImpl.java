/*
 * Describes a media format built from an ordered list of pointers to other formats, and derives
 * its own definition from them. setFormats replaces the list and recomputes the definition in one
 * step while holding the list's lock, and getFormats hands out a copy under the same lock. The
 * nested adapter lets JAXB work through the MixedFormat interface by marshalling this concrete
 * class. Equality adds a pairwise, order-sensitive comparison of the pointers to the base
 * comparison.
 */
package com.solrotix.marcus.media.format;

import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.MediaPointerImpl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Concrete implementation of MixedFormat JAXB annotated to be converted to XML.
 */
@XmlRootElement(name = "MixedFormat")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "MixedFormat")
public class MixedFormatImpl extends MediaFormatImpl implements MixedFormat {

	private static final long serialVersionUID = 200901291601L;

	/**
	 * JAXB Adapter for MixedFormat.
	 */
	public static class MixedFormatXmlAdapter extends XmlAdapter<MixedFormatImpl, MixedFormat> {

		/**
		 * Null stays null, an instance of this class is written as it is, and any other
		 * MixedFormat is first copied into a new instance.
		 */
		@Override
		public MixedFormatImpl marshal(MixedFormat format) throws Exception {
			if (format == null)
				return null;
			if (format instanceof MixedFormatImpl)
				return (MixedFormatImpl) format;
			return new MixedFormatImpl(format);
		}

		@Override
		public MixedFormat unmarshal(MixedFormatImpl format) throws Exception {
			return format;
		}
	}

	/**
	 * Each list entry is written as whichever of these registered element types it is, and is read
	 * back into the matching class by its element name.
	 */
	@XmlElementRefs({
		@XmlElementRef(type = MediaPointerImpl.class),
		@XmlElementRef(type = MediaFormatImpl.class),
		@XmlElementRef(type = VideoFormatImpl.class),
		@XmlElementRef(type = AudioFormatImpl.class),
		@XmlElementRef(type = MixedFormatImpl.class)
	})
	private List<MediaPointer<MediaFormat>> formats = new ArrayList<MediaPointer<MediaFormat>>();

	public MixedFormatImpl() {
	}

	/**
	 * Copies the base fields, then sets the sub-formats, which recomputes the definition from
	 * them.
	 */
	public MixedFormatImpl(MixedFormat format) {
		super(format);

		this.setFormats(format.getFormats());
	}

	/**
	 * @param format
	 * @param name
	 */
	public MixedFormatImpl(String format, String name) {
		super(format, name);
	}

	/**
	 * @param format
	 * @param name
	 * @param formats
	 */
	public MixedFormatImpl(String format, String name, List<MediaPointer<MediaFormat>> formats) {
		super(format, name);

		this.setFormats(formats);
	}

	/**
	 * Sets the formats that make up this one.
	 * 
	 * @param formats The formats that make up this one.
	 */
	public void setFormats(List<MediaPointer<MediaFormat>> formats) {
		// Clearing, refilling and deriving the definition all happen under the lock that
		// getFormats also takes, so a reader never sees a half-replaced list.
		synchronized(this.formats) {
			this.formats.clear();
			this.formats.addAll(formats);

			boolean sd = false;
			boolean hd = false;
			// Any SD entry sets sd, any HD entry sets hd, and a MIXED entry sets both; other
			// definitions add nothing. For example, entries SD and HD give MIXED, entries SD and
			// SD give SD, and an empty list gives NOT_APPLICABLE.
			for(MediaPointer<MediaFormat> format : formats) {

				switch (format.getSource().getDefinition()) {

				case SD:
					sd = true;
					break;

				case HD:
					hd = true;
					break;

				case MIXED:
					sd = true;
					hd = true;
					break;

				}
			}

			if (sd && hd)
				super.setDefinition(Definition.MIXED);
			else if (sd)
				super.setDefinition(Definition.SD);
			else if (hd)
				super.setDefinition(Definition.HD);
			else
				super.setDefinition(Definition.NOT_APPLICABLE);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.solrotix.marcus.media.format.MixedFormat#getFormats()
	 */
	@Override
	public List<MediaPointer<MediaFormat>> getFormats() {
		synchronized (formats) {
			// Returns a copy, so changes the caller makes do not reach this object's list.
			return new ArrayList<MediaPointer<MediaFormat>>(formats);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.solrotix.marcus.media.format.MediaFormat#getType()
	 */
	@Override
	public FormatType getType() {
		return MediaFormat.FormatType.MIXED;
	}

	/*
	 * (non-Javadoc)
	 * @see com.solrotix.marcus.media.format.MediaFormatImpl#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object that) {
		if (super.equals(that) && that instanceof MixedFormat) {
			List<MediaPointer<MediaFormat>> thisFormats = getFormats();
			List<MediaPointer<MediaFormat>> thatFormats = ((MixedFormat)that).getFormats();

			// Pointers are compared position by position on starting frame, ending frame and
			// source, and two nulls count as equal. The same pointers in a different order make
			// the formats unequal.
			if ((thisFormats != null) && (thatFormats != null) && (thisFormats.size() == thatFormats.size())) {
				for (int i = 0; i < thisFormats.size(); i++) {
					MediaPointer<MediaFormat> self = thisFormats.get(i);
					MediaPointer<MediaFormat> other = thatFormats.get(i);

					if ((self.getStartingFrame() == null) 
							? (other.getStartingFrame() != null)
									: !self.getStartingFrame().equals(other.getStartingFrame()))
						return false;

					if ((self.getEndingFrame() == null) 
							? (other.getEndingFrame() != null)
									: !self.getEndingFrame().equals(other.getEndingFrame()))
						return false;

					if ((self.getSource() == null) 
							? (other.getSource() != null)									
									: !self.getSource().equals(other.getSource()))
						return false;
				}

				return true;
			}
		}

		return false;
	}

}
