/*
 * Checks Timeline: the media it holds in the order they were added, play instructions kept in
 * timecode order rather than insertion order, lookup and removal of an instruction by time and
 * kind, clear, and a NullPointerException for a pointer without an end.
 */
package com.solrotix.marcus.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaItemImpl;
import com.solrotix.marcus.media.MediaPointerImpl;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.TimecodeImpl;

import org.junit.Test;

public class TimelineTest {

	@Test
	public void addsMediaAndKeepsInstructionsInOrder() throws Exception {
		MediaItemImpl item = new MediaItemImpl();
		item.setResourceName(new ResourceName("p:type=MediaItem,name=clip"));
		// A duration of 250 frames at 25 fps; the first media entry then spans frame 0 to 250.
		item.setDuration(new TimecodeImpl(25, false, 250L));
		Timeline timeline = new Timeline(item);
		ResourceName other = new ResourceName("p:type=MediaItem,name=other");
		// A pointer added later becomes the second entry and keeps its own source.
		timeline.add(new MediaPointerImpl<ResourceName>(other, new TimecodeImpl(25, false, 10L), new TimecodeImpl(25, false, 20L)));

		assertEquals(2, timeline.listMedia().size());
		assertEquals(item.getResourceName(), timeline.listMedia().get(0).getSource());
		assertEquals(0L, timeline.listMedia().get(0).getStartingFrame().getFrame());
		assertEquals(250L, timeline.listMedia().get(0).getEndingFrame().getFrame());
		assertEquals(other, timeline.listMedia().get(1).getSource());

		Timecode late = new TimecodeImpl(25, false, 200L);
		Timecode early = new TimecodeImpl(25, false, 50L);
		// late is set before early, yet the listing puts early first.
		timeline.setInstruction(late, Timeline.TIMECODE_MODE.OFFSET, Timeline.PLAY_INSTRUCTION.STOP);
		timeline.setInstruction(early, Timeline.TIMECODE_MODE.OFFSET, Timeline.PLAY_INSTRUCTION.PLAY);
		assertEquals(2, timeline.listInstructions().size());
		// assertSame shows that the list keeps the Timecode object that was passed in, not a copy.
		assertSame(early, timeline.listInstructions().get(0).getAt());
		assertEquals(Timeline.PLAY_INSTRUCTION.STOP, timeline.getInstructionAt(late).getInstruction());
		// getInstructionAt only reads; the count is still two.
		assertEquals(2, timeline.listInstructions().size());

		// Removal matches on both time and kind: PLAY at late finds nothing and returns null,
		// while STOP at late returns the removed instruction.
		assertNull(timeline.removeInstruction(late, Timeline.PLAY_INSTRUCTION.PLAY));
		assertEquals(Timeline.PLAY_INSTRUCTION.STOP, timeline.removeInstruction(late, Timeline.PLAY_INSTRUCTION.STOP).getInstruction());
		assertEquals(1, timeline.listInstructions().size());

		// clear empties both the media list and the instruction list.
		timeline.clear();
		assertEquals(0, timeline.listMedia().size());
		assertEquals(0, timeline.listInstructions().size());
	}

	@Test(expected = NullPointerException.class)
	public void refusesPointerWithoutEnd() throws Exception {
		// A pointer whose ending frame is null causes a NullPointerException when it is built into
		// a Timeline.
		new Timeline(new MediaPointerImpl<ResourceName>(new ResourceName("p:type=MediaItem,name=x"), new TimecodeImpl(25, false, 1L), null));
	}
}
