/*
 * JAXB-mapped fragment: a pointer with added starting and ending frame offsets, written as XML
 * attributes. MediaFragmentXmlAdapter turns other MediaFragment implementations into this class
 * through the copy constructor, and unmarshalling returns the bound instance directly. The offsets
 * are plain longs with no range checks, so a start greater than the end is stored as given.
 */
package com.solrotix.marcus.media;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * A MediaFragment is a reference to another MediaAsset
 * with starting and ending offsets
 */
@XmlRootElement(name = "MediaFragment")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "MediaFragment")
public class MediaFragmentImpl<T>
	extends MediaPointerImpl<T>
	implements MediaFragment<T>
{
	// Static Fields
	//
	private static final long serialVersionUID = 200808041349L;

	// Static Types
	//
	public static class MediaFragmentXmlAdapter<T>
		extends XmlAdapter<MediaFragmentImpl<T>, MediaFragment<T>>
	{
		public MediaFragmentImpl<T> marshal(MediaFragment<T> mediaFragment) throws Exception {
			if (mediaFragment == null) return null;
			if (mediaFragment instanceof MediaFragmentImpl) return (MediaFragmentImpl<T>)mediaFragment;
			// The copy takes the pointer fields through the superclass constructor and the two
			// offsets here.
			return new MediaFragmentImpl<T>(mediaFragment);
		}

		public MediaFragment<T> unmarshal(MediaFragmentImpl<T> mediaFragmentImpl) throws Exception {
			return mediaFragmentImpl;
		}
	}

	// Instance Fields
	//
	@XmlAttribute(name = "ending_frame_offset")
	private long endingFrameOffset;

	/**
	 * Defaults to zero when the attribute is missing, because it is a primitive long.
	 */
	@XmlAttribute(name = "starting_frame_offset")
	private long startingFrameOffset;

	// Constructors
	//
	public MediaFragmentImpl() {
	}

	public MediaFragmentImpl(MediaFragment<T> toClone) {
		// The superclass must copy the pointer part first; then the offsets are set from the
		// source's getters.
		super(toClone);
		setEndingFrameOffset(toClone.getEndingFrameOffset());
		setStartingFrameOffset(toClone.getStartingFrameOffset());
	}

	// Instance Methods
	//
	public long getEndingFrameOffset() {
		return endingFrameOffset;
	}

	public void setEndingFrameOffset(long endingFrameOffset) {
		this.endingFrameOffset = endingFrameOffset;
	}

	public long getStartingFrameOffset() {
		return startingFrameOffset;
	}

	public void setStartingFrameOffset(long startingFrameOffset) {
		this.startingFrameOffset = startingFrameOffset;
	}

	@Override
	public String toString() {
		// The inherited start, end and source values are shown together with the offsets, for
		// example start_offset=0 and end_offset=250 next to the pointer's frames.
		return "MediaFragment [start=\"" + getStartingFrame()
			   + "\", start_offset=" + startingFrameOffset + ", end=\""
			   + getEndingFrame() + "\", end_offset=" + endingFrameOffset
			   + ", src=\"" + getSource() + "\"]";
	}
}
