/*
 * Static helpers that relate timecodes and frame offsets to MediaFragments, each fragment covering
 * an inclusive range of both. Containment by timecode compares milliseconds, while the conversions
 * between a timecode and a frame offset use frame values measured from the fragment's starting
 * frame and starting offset. The collection variants loop over the fragments and reuse the
 * single-fragment checks, and two methods compare fragment lists element by element.
 */
package com.solrotix.marcus.media.util;

import com.solrotix.marcus.media.MediaCollection;
import com.solrotix.marcus.media.MediaFragment;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.TimecodeImpl;

import java.util.ArrayList;
import java.util.List;

public class MediaFragmentUtil {

	/**
	 * Both ends are inclusive: a fragment from 1000 ms to 5000 ms contains timecodes at 1000 ms
	 * and 5000 ms but not at 5001 ms.
	 */
	public static boolean fragmentContainsTimecode(MediaFragment<? extends Object> mf, Timecode timecode) {
		boolean ret = false;
		long timecodeMilliDbl = timecode.getMillisecond();
		long fragMS = mf.getStartingFrame().getMillisecond();
		long fragME = mf.getEndingFrame().getMillisecond();

		ret = (timecodeMilliDbl >= fragMS && timecodeMilliDbl <= fragME);
		
		return ret;
	}
	
	/**
	 * Stops at the first fragment that contains the timecode; an empty collection gives false.
	 */
	public static boolean fragmentsContainTimecode(MediaCollection<? extends MediaFragment<? extends Object>> fragments, Timecode timecode) {
		boolean ret = false;
		
		for (MediaFragment<?> frag : fragments) {
			if (fragmentContainsTimecode(frag, timecode)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}	
	
	/**
	 * Frame offsets are also inclusive at both ends, so the starting and ending offsets themselves
	 * count as inside.
	 */
	public static boolean fragmentContainsFrame(MediaFragment<? extends Object> mf, long frame) {
		boolean ret = false;
		
		ret = (frame >= mf.getStartingFrameOffset() && frame <=  mf.getEndingFrameOffset());
		
		return ret;
	}

	/**
	 * Returns -1 when the timecode lies outside the fragment. Example: starting frame 100,
	 * starting offset 40 and timecode frame 130 give 40 + (130 - 100) = 70.
	 */
	public static long frameOffsetForTimecode(MediaFragment<? extends Object> mf, Timecode timecode) {
		
		long ret = -1;
		if (fragmentContainsTimecode(mf, timecode)) {
			long timecodeframes = timecode.getFrame();
			long fragStartFrame = mf.getStartingFrame().getFrame();
			long fragStartFrameoffset = mf.getStartingFrameOffset();
			
			ret = fragStartFrameoffset + (timecodeframes - fragStartFrame);
		}
		
		return ret;
	}

	/**
	 * Computes one offset per containing fragment in iteration order, so overlapping fragments
	 * yield several entries, and returns null rather than an empty array when none contains the
	 * timecode.
	 */
	public static long[] frameOffsetForTimecode(MediaCollection<? extends MediaFragment<? extends Object>> mediaFragments, Timecode timecode) {
		List<Long> offsets = new ArrayList<Long>();
		
		for (MediaFragment<?> mf : mediaFragments) {
			if (fragmentContainsTimecode(mf, timecode)) {
				long timecodeframes = timecode.getFrame();
				long fragStartFrame = mf.getStartingFrame().getFrame();
				long fragStartFrameoffset = mf.getStartingFrameOffset();
				
				long offset = fragStartFrameoffset + (timecodeframes - fragStartFrame);
				offsets.add(new Long(offset));
			}
		}
		
		long[] loffs = null;
		if (!offsets.isEmpty()) {
			loffs = new long[offsets.size()];
			for (int lc=0; lc<offsets.size(); lc++) {
				loffs[lc] = offsets.get(lc);
			}			
		}
		
		return loffs;
	}
	
	/**
	 * Uses the first fragment whose offset range contains the frame and ignores any later
	 * overlapping ones; null if there is none.
	 */
	public static Timecode getTimecodeForFrame(MediaCollection<? extends MediaFragment<? extends Object>> mediaFragments, long frame) {
		Timecode ret = null;
		
		for (MediaFragment<?> mf : mediaFragments) {
			if (fragmentContainsFrame(mf, frame)) {
				ret = getTimecodeForFrame(mf, frame);
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Inverse of frameOffsetForTimecode: with starting frame 100 and starting offset 40, frame 70
	 * gives a timecode at frame 100 + (70 - 40) = 130. Returns null when the frame is outside the
	 * fragment's offsets.
	 */
	public static Timecode getTimecodeForFrame(MediaFragment<? extends Object> mediaFragment, long frame) {
		Timecode ret = null;
		if (fragmentContainsFrame(mediaFragment, frame)) {
			ret = new TimecodeImpl(mediaFragment.getStartingFrame());
			
			long frameOffset = ret.getFrame();
			long startOffset = mediaFragment.getStartingFrameOffset();
			
			frameOffset = frameOffset + (frame - startOffset);
			
			ret.setFrame(frameOffset);
		}
		return ret;
	}
	
	/**
	 * Two nulls are equal and one null is not; otherwise the lists must have the same size and
	 * pairwise equal fragments at each index, so the same fragments in a different order are
	 * unequal.
	 */
	public static boolean fragmentCollectionsEquals(
		MediaCollection<? extends MediaFragment<? extends Object>> left,
		MediaCollection<? extends MediaFragment<? extends Object>> right
		) {
		boolean ret = true;
		
		if (left == null && right == null) {
			ret = true;
		} 
		else if (left == null || right == null) {
			ret = false;
		}
		else if (left.size() != right.size()) {
			ret = false;
		}
		else {
			for (int lc=0; lc<left.size(); lc++)  {
				MediaFragment<?> leftfrag = left.get(lc);
				MediaFragment<?> rightfrag = right.get(lc);
				
				if (!fragmentsEquals(leftfrag, rightfrag)) {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Compares start and end timecodes with equals and the two offsets directly, stopping at the
	 * first difference; neither argument may be null.
	 */
	public static boolean fragmentsEquals(MediaFragment<? extends Object> left, MediaFragment<?> right) {
		boolean ret = true;
		
		if (!left.getStartingFrame().equals(right.getStartingFrame())) {
			ret = false;
		} else if (!left.getEndingFrame().equals(right.getEndingFrame())) {
			ret = false;
		} else if (left.getStartingFrameOffset() != right.getStartingFrameOffset()) {
			ret = false;
		} else if (left.getEndingFrameOffset() != right.getEndingFrameOffset()) {
			ret = false;
		}
		
		return ret;
	}	
}
