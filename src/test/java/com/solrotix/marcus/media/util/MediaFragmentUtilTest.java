/*
 * Checks MediaFragmentUtil's two-way mapping between timecodes and frame offsets over a fragment
 * collection, and its comparison of two collections. The two fragments used leave gaps both in
 * timecode and in offset.
 */
package com.solrotix.marcus.media.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaCollection;
import com.solrotix.marcus.media.MediaFragment;
import com.solrotix.marcus.media.MediaFragmentImpl;
import com.solrotix.marcus.media.TimecodeImpl;

import org.junit.Test;

public class MediaFragmentUtilTest {

	/**
	 * The ending offset is the starting offset plus the frame span, so fragment(100, 199, 5000)
	 * covers offsets 5000 to 5099.
	 */
	private static MediaFragment<ResourceName> fragment(long startFrame, long endFrame, long startOffset) {
		MediaFragmentImpl<ResourceName> fragment = new MediaFragmentImpl<ResourceName>();
		fragment.setStartingFrame(new TimecodeImpl(25, false, startFrame));
		fragment.setEndingFrame(new TimecodeImpl(25, false, endFrame));
		fragment.setStartingFrameOffset(startOffset);
		fragment.setEndingFrameOffset(startOffset + endFrame - startFrame);
		return fragment;
	}

	@Test
	public void mapsTimecodesToOffsetsAndBack() {
		MediaCollection<MediaFragment<ResourceName>> fragments = new MediaCollection<MediaFragment<ResourceName>>();
		fragments.add(fragment(100, 199, 5000));
		fragments.add(fragment(1000, 1099, 0));

		// Timecode 130 is 30 past 100, giving 5030, and 1099 is 99 past 1000, giving 99. Timecode
		// 500 falls between the fragments, giving null.
		assertArrayEquals(new long[] {5030}, MediaFragmentUtil.frameOffsetForTimecode(fragments, new TimecodeImpl(25, false, 130L)));
		assertArrayEquals(new long[] {99}, MediaFragmentUtil.frameOffsetForTimecode(fragments, new TimecodeImpl(25, false, 1099L)));
		assertNull(MediaFragmentUtil.frameOffsetForTimecode(fragments, new TimecodeImpl(25, false, 500L)));

		// In reverse, 5030 maps back to 130 and 0 to 1000, while 4000 lies in neither offset
		// range.
		assertEquals(new TimecodeImpl(25, false, 130L), MediaFragmentUtil.getTimecodeForFrame(fragments, 5030));
		assertEquals(new TimecodeImpl(25, false, 1000L), MediaFragmentUtil.getTimecodeForFrame(fragments, 0));
		assertNull(MediaFragmentUtil.getTimecodeForFrame(fragments, 4000));

		MediaCollection<MediaFragment<ResourceName>> same = new MediaCollection<MediaFragment<ResourceName>>();
		same.add(fragment(100, 199, 5000));
		same.add(fragment(1000, 1099, 0));
		assertTrue(MediaFragmentUtil.fragmentCollectionsEquals(fragments, same));
		// Changing only the second fragment's starting offset, from 0 to 1, makes the collections
		// unequal.
		same.set(1, fragment(1000, 1099, 1));
		assertFalse(MediaFragmentUtil.fragmentCollectionsEquals(fragments, same));
	}
}
