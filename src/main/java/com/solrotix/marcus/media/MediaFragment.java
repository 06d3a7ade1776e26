package com.solrotix.marcus.media;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A MediaFragment is a reference to another MediaAsset
 * with starting and ending offsets
 */
@XmlJavaTypeAdapter(MediaFragmentImpl.MediaFragmentXmlAdapter.class)
public interface MediaFragment<T>
	extends MediaPointer<T>
{
	/**
	 * Offsets are plain longs, and nothing here requires the start to come before the end.
	 */
	public long getEndingFrameOffset();

	public long getStartingFrameOffset();
}
