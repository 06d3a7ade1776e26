package com.solrotix.marcus.devices;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.MediaPointerImpl;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.TimecodeImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A Timeline represents a list of {@code MediaItem}s and meta data to control its playback
 * on an {@code Device}.
 *
 */
@XmlRootElement(name="Timeline")
@XmlType(name="Timeline")
@XmlAccessorType(XmlAccessType.NONE)
public class Timeline implements Serializable
{
	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = 200905211539L;

	/**
	 * Playback instructions
	 */
	public enum PLAY_INSTRUCTION
	{
		/**
		 * Start playback
		 */
		PLAY,
		/**
		 * Stop playback
		 */
		STOP
	}

	/**
	 * Time code types
	 */
	public enum TIMECODE_MODE
	{
		/**
		 * Time is specified as the number of frames
		 * since midnight of the day the Timeline is
		 * to be operated.
		 */
		REFERENCE,

		/**
		 * The time is specified as the frame offset
		 * since the beginning of the current Timeline. 
		 */
		OFFSET,

		/**
		 * The time is device specific. This will
		 * only be supported if the device provides
		 * setting the internal time stamp.
		 */
		DEVICE
	}

	/**
	 * A media pointer together with its output timecode.
	 */
	@XmlRootElement(name="MediaEntry")
	@XmlType(name="MediaEntry")
	@XmlAccessorType(XmlAccessType.NONE)
	protected static class MediaEntry implements Serializable
	{
		/**
		 * Serialization id
		 */
		private static final long serialVersionUID = 200905211539L;

		/**
		 * With XmlAccessType.NONE only annotated fields are bound, and the pointer is written and
		 * read as a MediaPointerImpl element.
		 */
		@XmlElementRef(type=MediaPointerImpl.class)
		private MediaPointer<ResourceName> pointer;

		@XmlElementRef(name="OutputTimecode",type=TimecodeImpl.class)
		private Timecode outputTimecode;

		/**
		 * No-argument constructor used by JAXB when unmarshalling; the fields stay null until
		 * binding fills them.
		 */
		protected MediaEntry(){}

		protected MediaEntry(MediaPointer<ResourceName> pointer, Timecode outputTimecode)
		{
			this.pointer = pointer;
			this.outputTimecode = outputTimecode;
		}

		protected MediaPointer<ResourceName> getPointer()
		{
			return pointer;
		}
		
		protected Timecode getOutputTimecode()
		{
			return outputTimecode;
		}
	}

	/**
	 * A playback instruction scheduled at a timecode; ordered by frame.
	 */
	@XmlRootElement(name="Instruction")
	@XmlType(name="Instruction")
	@XmlAccessorType(XmlAccessType.NONE)
	public static class Instruction implements Serializable, Comparable<Instruction>
	{
		/**
		 * Serialization id
		 */
		private static final long serialVersionUID = 200905211539L;

		@XmlElementRef(name="at",type=TimecodeImpl.class)
		private Timecode at;
		@XmlAttribute(name="timecode_mode")
		private TIMECODE_MODE timecodeMode;
		@XmlAttribute(name="play_instruction")
		private PLAY_INSTRUCTION instruction;

		/**
		 * No-argument constructor used by JAXB; compareTo needs at to be set before the
		 * instruction is sorted.
		 */
		protected Instruction(){}
		
		protected Instruction(Timecode at, TIMECODE_MODE timecodeMode, PLAY_INSTRUCTION instruction)
		{
			this.at = at;
			this.timecodeMode = timecodeMode;
			this.instruction = instruction;
		}

		public Timecode getAt()
		{
			return at;
		}

		public TIMECODE_MODE getTimecodeType()
		{
			return timecodeMode;
		}

		public PLAY_INSTRUCTION getInstruction()
		{
			return instruction;
		}

		@Override
		public int compareTo(Instruction i)
		{
			// Ordering uses only the frame number of at; timecodeMode and the instruction are
			// ignored, so a PLAY and a STOP at the same frame compare as equal.
			if (at.getFrame() < i.getAt().getFrame())
			{
				return -1;
			}
			else if (at.getFrame() > i.getAt().getFrame())
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}

	/**
	 * Entries keep the order in which they were added; instructions are kept sorted by frame by
	 * setInstruction.
	 */
	@XmlElementRef(name="MediaEntry", type=MediaEntry.class)
	private List<MediaEntry> entries = new ArrayList<MediaEntry>();

	@XmlElementRef(name="Instruction", type=Instruction.class)
	private List<Instruction> instructions = new ArrayList<Instruction>();

	/**
	 * Creates an empty Timeline
	 */
	public Timeline()
	{

	}

	public Timeline(MediaItem item)
	{
		add(item);
	}

	public Timeline(MediaItem item, Timecode outputTimecode)
	{
		add(item, outputTimecode);
	}

	public Timeline(MediaPointer<ResourceName> pointer)
	{
		add(pointer);
	}

	public Timeline(MediaPointer<ResourceName> pointer, Timecode outputTimecode)
	{
		add(pointer, outputTimecode);
	}

	/**
	 * 
	 * @param item
	 * @throws NullPointerException If the {@code MediaItem} does not have the duration populated.
	 */
	public void add(MediaItem item) throws NullPointerException
	{
		// A null output timecode is stored as is on the entry.
		this.add(item, null);
	}

	/**
	 *
	 * @param item
	 * @param outputTimecode
	 * @throws NullPointerException If the duration of the {@code MediaItem} is not populated.
	 */
	public void add(MediaItem item, Timecode outputTimecode) throws NullPointerException
	{
		// A null item throws NullPointerException here, before anything is added.
		Timecode duration = item.getDuration();

		if (duration == null)
		{
			throw new NullPointerException("Media Item duration must be populated");
		}
		
		// The entry spans the whole item: its start is frame 0 at the duration's frame rate and
		// drop-frame setting, and the duration is the other bound, so both bounds use one rate.
		entries.add
			(
				new MediaEntry
				(
					new MediaPointerImpl(
						item.getResourceName(),
						new TimecodeImpl(duration.getFramesPerSecond(), duration.hasDropFrames(), 0L),
						duration
					),
					outputTimecode
				)
			);
	}
	
	public void add(MediaPointer<ResourceName> pointer) throws NullPointerException
	{
		this.add(pointer, null);
	}

	/**
	 *
	 * @param pointer
	 * @param outputTimecode
	 * @throws NullPointerException If the starting or ending frame of the pointer is not populated.
	 */
	public void add(MediaPointer<ResourceName> pointer, Timecode outputTimecode) throws NullPointerException
	{
		// Only the presence of both bounds is checked; nothing here compares their values or their
		// frame rates.
		if (pointer.getStartingFrame() == null || pointer.getEndingFrame() == null)
		{
			throw new NullPointerException("Starting frame and ending frame must be populated");
		}
		entries.add(new MediaEntry(pointer, outputTimecode));
	}

	/**
	 * Sets an playback instruction to the timeline
	 * @param at The frame in which the instruction will occur
	 * @param timecodeMode The time code mode for a particular item.
	 * @param instruction The playback instruction for a particular item.
	 */
	public void setInstruction(Timecode at, TIMECODE_MODE timecodeMode, PLAY_INSTRUCTION instruction) throws NullPointerException
	{
		// timecodeMode may be null; only at and instruction are required.
		if (at == null || instruction == null)
		{
			throw new NullPointerException("At timecode and instruction must be populated");
		}
		instructions.add(new Instruction(at, timecodeMode, instruction));
		// Sorting after each add keeps the list in frame order. Collections.sort is stable, so
		// instructions at the same frame keep the order in which they were added.
		Collections.sort(instructions);
	}

	/**
	 * Returns an instruction of the timeline, which keeps it
	 * @param at The timecode of the instruction.
	 * @return The first instruction at that timecode, or {@code null} if none matched.
	 */
	public Instruction getInstructionAt(Timecode at) throws NullPointerException
	{
		for (Iterator<Instruction> i = instructions.iterator(); i.hasNext();)
		{
			Instruction instruct = i.next();
			// Matching uses Timecode.equals, not the frame comparison used for sorting.
			if (at.equals(instruct.getAt()))
			{
				return instruct;
			}
		}
		return null;
	}

	/**
	 * Removes an instruction from the timeline
	 * @param at The timecode of the instruction to be removed.
	 * @param instruction The playback instruction to be removed.
	 * @return The removed instruction, or {@code null} if none matched.
	 */
	public Instruction removeInstruction(Timecode at, PLAY_INSTRUCTION instruction) throws NullPointerException
	{
		for (Iterator<Instruction> i = instructions.iterator(); i.hasNext();)
		{
			Instruction instruct = i.next();
			// Both the timecode and the playback instruction must match, and only the first such
			// instruction is removed.
			if (at.equals(instruct.getAt()) && instruction.equals(instruct.getInstruction()))
			{
				i.remove();
				return instruct;
			}
		}
		return null;
	}

	/**
	 * Returns all scheduled instructions for setup on a {@code Timeline}
	 * @return All scheduled instructions for a {@code Timeline}
	 */
	public List<Instruction> listInstructions()
	{
		// The returned list is a copy, so adding to it or removing from it leaves the timeline
		// unchanged. The Instruction objects themselves are shared.
		return new ArrayList<Instruction>(instructions);
	}

	/**
	 *
	 * @return All referenced media pointers
	 */
	public List<MediaPointer<ResourceName>> listMedia()
	{
		ArrayList<MediaPointer<ResourceName>> pointers = new ArrayList<MediaPointer<ResourceName>>();
		if (entries != null)
		{
			for (MediaEntry entry : entries)
			{
				pointers.add(entry.getPointer());
			}
		}
		return pointers;
	}

	public List<MediaEntry> listMediaEntries()
	{
		// This is a shallow copy; the MediaEntry objects are shared with the timeline.
		return new ArrayList<MediaEntry>(entries);
	}

	public void clearMedia()
	{
		entries.clear();
	}

	public void clearInstructions()
	{
		instructions.clear();
	}

	public void clear()
	{
		// Both lists are emptied; the timeline object can be reused afterwards.
		clearInstructions();
		clearMedia();
	}
}
