/*
 * Stores a timecode as three values: a frame rate, a drop-frame flag, and a frame count since
 * midnight, or only raw text read from XML. Every mutator calls clearTimes, which discards a
 * cached CalculatedValues snapshot and the cached label string. Every getter calls initTimes,
 * which parses pending text if needed and then rebuilds the snapshot of derived fields. Drop-frame
 * arithmetic relies on convertToDropFrames and convertToNonDropFrames, which map between the real
 * frame count and the position of the label on a nondrop grid. parse, setTimecode and the
 * seven-argument constructor turn labels into counts, while toString and toBCD turn counts back
 * into labels.
 */
package com.solrotix.marcus.media;

import com.solrotix.util.JAXBUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

@XmlRootElement(name = "Timecode")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "Timecode")
public class TimecodeImpl implements Timecode {
	private static final long serialVersionUID = 200901131700L;

	/**
	 * Created on first use by jaxbUtil() and reused by toXML and loadFromXML.
	 */
	private static JAXBUtil jaxbUtil;
	private static Class<?>[] JAXB_CLASSES = { TimecodeImpl.class };

	/**
	 * Bridges the Timecode interface to this concrete JAXB-bound class in both directions.
	 */
	public static class TimecodeXmlAdapter extends
			XmlAdapter<TimecodeImpl, Timecode> {
		@Override
		public TimecodeImpl marshal(Timecode timecode) throws Exception {
			if (timecode == null) {
				return null;
			}
			if (timecode instanceof TimecodeImpl) {
				return (TimecodeImpl) timecode;
			}
			// A foreign implementation is copied through the copy constructor, which reads its
			// fps, flag and frame through getters.
			return new TimecodeImpl(timecode);
		}

		@Override
		public Timecode unmarshal(TimecodeImpl v) throws Exception {
			// Returned as bound; any element text stays unparsed until a getter triggers
			// initTimes.
			return v;
		}
	}

	/**
	 * Immutable snapshot of everything derived from fps, flag and frame. initTimes replaces it
	 * wholesale instead of updating it, and clearTimes discards it.
	 */
	private static class CalculatedValues {

		private CalculatedValues(int fps, boolean isDropFrame, long frame) {
			// Negative counts, such as the default -1 or the result of subtracting past zero, are
			// shown as 00:00:00:00; the outer frame field keeps its negative value.
			if(frame< 0) {
				frame = 0;
			}
			// Integer division, so 30 fps drops 2 labels per minute and 60 fps drops 4; with fps 0
			// the later divisions throw ArithmeticException.
			this.framesToDrop = (fps / 15);
			this.nondropFramesPerHour = (60 * 60 * fps);
			this.nondropFramesPerTenMinutes = (60 * 10 * fps);
			this.nondropFramesPerMinute = (60 * fps);

			if (isDropFrame) {
				this.frame_nondrop = convertToNonDropFrames(fps, frame);

				// At 30 fps the 108000 nondrop frames of an hour become 108000 - 2*54 = 107892
				// real frames.
				this.framesPerHour = (int) convertToDropFrames(fps,
						this.nondropFramesPerHour);

				// Nine of every ten minutes lose framesToDrop labels, so at 30 fps a ten-minute
				// block holds 18000 - 18 = 17982 frames and a dropping minute holds 1798.
				this.framesPerTenMinutes = this.nondropFramesPerTenMinutes
						- framesToDrop * 9;
				this.framesPerMinute = this.nondropFramesPerMinute - framesToDrop;

			} else {
				this.frame_nondrop = frame;
				this.framesPerHour = this.nondropFramesPerHour;
				this.framesPerTenMinutes = this.nondropFramesPerTenMinutes;
				this.framesPerMinute = this.nondropFramesPerMinute;
			}

			this.nondropMillisPerFrame = 1000. / fps;

			if (isDropFrame) {
				// Drop-frame counts advance at the slower real rate, so 30 with the flag gives
				// 33.367 ms per frame instead of 33.333.
				this.millisPerFrame = 1001. / fps;

			} else {
				this.millisPerFrame = this.nondropMillisPerFrame;

			}

			int tensOfMinutes;

			// Each block of framesPerTenMinutes real frames spans exactly ten labelled minutes, so
			// whole blocks can be split off without any drop correction.
			tensOfMinutes = (int) (frame / this.framesPerTenMinutes);

			// frames elapsed within the current ten-minute block
			int frameThisInterval = (int) frame - (this.framesPerTenMinutes * tensOfMinutes);
			// Minute and second are first estimated on the nondrop grid. Then frameInSecond gets
			// back the labels skipped at the start of each earlier minute in this block. Example
			// at 30 fps: frame 1800 gives minute 1, second 0 and frame 0 + 2, which is
			// 00:01:00;02.
			this.minutes = (frameThisInterval / this.nondropFramesPerMinute) % 60;

			this.seconds = (frameThisInterval / (fps)) % 60;

			if (isDropFrame) {
				this.frameInSecond = (frameThisInterval % fps) + this.minutes
						* this.framesToDrop;
			} else {
				this.frameInSecond = (frameThisInterval % fps);
			}

			this.hours = (tensOfMinutes / 6);
			// Six blocks make an hour, and the block index adds its tens of minutes; hours are not
			// wrapped at 24.
			this.minutes += ((tensOfMinutes * 10) % 60);

			// When the restored labels push frameInSecond to fps or beyond, the excess carries
			// into seconds, minutes and hours. Landing on second 0 of a dropping minute skips its
			// missing labels again. Example at 30 fps: frame 3598 first gives 00:01:59 with frame
			// 28 + 2 = 30, which carries to 00:02:00 and then becomes 00:02:00;02.
			int secondsOver = this.frameInSecond / fps;
			while (secondsOver > 0) {
				this.frameInSecond = this.frameInSecond % fps;
				this.seconds += secondsOver;
				int minutesOver = this.seconds / 60;
				if (minutesOver > 0) {
					this.seconds = seconds % 60;
					this.minutes += minutesOver;
				}
				int hoursOver = this.minutes / 60;
				if (hoursOver > 0) {
					this.minutes = minutes % 60;
					this.hours += hoursOver;
				}
				if (isDropFrame && this.seconds == 0 && this.minutes % 10 != 0) {
					this.frameInSecond += this.framesToDrop;
				}
				secondsOver = this.frameInSecond / fps;

			}

			// Guard so that a label which does not exist in drop frame, frame 00 or 01 at second 0
			// of a minute not divisible by ten, is never reported.
			if (isDropFrame && this.minutes % 10 != 0 && this.seconds == 0
					&& (this.frameInSecond == 0 || this.frameInSecond == 1)) {
				this.frameInSecond = 2;
			}

			// Elapsed real time, not the label. At 30 fps with the flag, frame 1800 gives
			// round(1800 * 1001 / 30) = 60060 ms, although the label reads 00:01:00;02.
			this.millisecond = Math.round(frame * this.millisPerFrame);
			this.milliseconds = (int) (this.millisecond % 1000L);

			// Time of day in the default time zone, anchored to local midnight of the day the
			// snapshot is built.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			long today = c.getTimeInMillis();
			this.time = new Date(today + this.millisecond);

			int dropFrameFlag = (isDropFrame) ? 1 : 0;
			// Same layout as toBCD with BIG_ENDEAN: flag at bit 30, then the hour, minute, second
			// and frame digits; an hour tens digit above 3 does not fit its two bits.
			int newTimecode = (dropFrameFlag & 0x1) << 30;
			newTimecode += ((this.hours / 10) & 0x3) << 28; // 2 bits only
			newTimecode += ((this.hours % 10) & 0xf) << 24; // 4 bits
			newTimecode += ((this.minutes / 10) & 0x7) << 20; // 3 bits only
			newTimecode += ((this.minutes % 10) & 0xf) << 16; // 4 bits
			newTimecode += ((this.seconds / 10) & 0x7) << 12; // 3 bits only
			newTimecode += ((this.seconds % 10) & 0xf) << 8; // 4 bits
			newTimecode += ((this.frameInSecond / 10) & 0x7) << 4; // 3 bits only
			newTimecode += ((this.frameInSecond % 10) & 0xf); // 4 bits

			this.timecodeBCD = newTimecode;
		}

		/**
		 * Drop-adjusted when the flag is set (107892 at 30 fps); otherwise equal to
		 * nondropFramesPerHour. The constructor overwrites every -1 default in this class.
		 */
		private int framesPerHour = -1;

		private int framesPerTenMinutes = -1;

		private int framesPerMinute = -1;

		private int framesToDrop = -1;

		private double millisPerFrame = -1;

		private int hours = -1;

		private int minutes = -1;

		private int seconds = -1;

		// frame since last second
		private int frameInSecond = -1;

		// total frames since midnight, unit is just frames
		private long frame_nondrop = -1;

		private int nondropFramesPerHour = -1;

		private int nondropFramesPerTenMinutes = -1;

		private int nondropFramesPerMinute = -1;

		private double nondropMillisPerFrame = -1;

		private long millisecond = -1;

		private int milliseconds = -1;

		private Date time = null;

		private int timecodeBCD = -1;
	}

	/**
	 *  Elapsed Frames since midnight
	 */
	@XmlAttribute(name = "frames")
	protected long frame = -1;

	/**
	 * dropframe == true means non-whole fps
	 * N m s f ; example is 29.97 and 59.94 fps
	 */
	@XmlAttribute(name = "dropframe")
	protected boolean dropframe = false;

	/**
	 * Frames per second, for example 24, 25, 30, 60, or 30.
	 */
	@XmlAttribute(name = "fps", required = true)
	protected int fps = -1;

	/**
	 * Stored and serialized as the timecode_type attribute; none of the calculations here read it.
	 */
	@XmlAttribute(name = "timecode_type")
	private Type type = Type.TIME_OF_DAY;

	/**
	 * Has two roles: raw element text awaiting parsing by initTimes, or the cached output of
	 * toString. clearTimes resets it in both cases.
	 */
	private String timecodeString = null;

	/**
	 * Rebuilt lazily, so it is never serialized.
	 */
	private transient CalculatedValues calculatedValues = null;

	/**
	 * Used by JAXB; fps and frame stay at -1 until attributes, text or setters supply them.
	 */
	protected TimecodeImpl() {
	}
	
	/**
	 * @param ts
	 */
	public TimecodeImpl(Timecode ts) {
		// A null argument leaves the defaults in place; type is not copied.
		this.clone(ts);
	}

	public TimecodeImpl(CharSequence xml) throws JAXBException {
		// fromXML builds a separate object, and clone then copies its fps, flag and frame, which
		// parses that object's text if it has only text.
		clone(this.fromXML(xml));
	}

	/**
	 * @param framesPerSecond
	 */
	public TimecodeImpl(int framesPerSecond) {
		// The frame stays -1, which reads as 00:00:00:00 until a count is set.
		setFramesPerSecond(framesPerSecond);
	}

	/**
	 * @param framesPerSecond
	 * @param isDropFrame
	 */
	public TimecodeImpl(int framesPerSecond, boolean isDropFrame) {
		setFramesPerSecond(framesPerSecond);
		setDropFrames(isDropFrame);
	}

	/**
	 * @param framesPerSecond
	 * @param bcdTimecode
	 */
	public TimecodeImpl(int framesPerSecond, int bcdTimecode) {
		this(framesPerSecond);
		// fps must be set before setTimecode, because that method converts the digits into a count
		// with this.fps.
		setTimecode(bcdTimecode);
	}

	/**
	 * @param framesPerSecond
	 * @param bcdTimecode
	 * @param bcdType
	 */
	public TimecodeImpl(int framesPerSecond, int bcdTimecode, BCD_TYPE bcdType) {
		this(framesPerSecond);
		setTimecode(bcdTimecode, bcdType);
	}

	/**
	 * @param fps
	 * @param isDropFrame
	 * @param hour
	 * @param minutes
	 * @param seconds
	 * @param frame
	 * @param subFrame
	 */
	public TimecodeImpl(int fps, boolean isDropFrame, int hour, int minutes,
			int seconds, int frame, int subFrame) {
		this.setFramesPerSecond(fps);
		this.clearTimes();
		this.dropframe = isDropFrame;

		// The label becomes a nondrop grid position and then, with the flag, a real count. At 30
		// fps, 00:10:00;00 gives 18000 and then 17982. Unlike parse, labels 00 and 01 are not
		// moved to 02 here.
		long nondrop_frame = (hour * (60 * 60 * fps)) + (minutes * (60 * fps))
				+ (seconds * fps) + frame;
		if (isDropFrame) {
			this.frame = TimecodeImpl.convertToDropFrames(fps, nondrop_frame);
		} else {
			this.frame = nondrop_frame;
		}
	}

	/**
	 * @param framesPerSecond
	 * @param isDropFrame
	 * @param frame
	 */
	public TimecodeImpl(int framesPerSecond, boolean isDropFrame, long frame) {
		setFramesPerSecond(framesPerSecond);
		setDropFrames(isDropFrame);
		setFrame(frame);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#fromXML(java.lang.CharSequence)
	 */
	public Timecode fromXML(CharSequence xml) throws JAXBException {
		// Returns a new object and leaves this one untouched.
		return loadFromXML(xml);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#getType()
	 */
	public Type getType() {
		return this.type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#setType(com.solrotix.marcus.media.Timecode
	 *      .Type)
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#get(int)
	 */
	//:TODO: In Java 5 or later use enums
	public long get(int type) {
		switch (type) {
		case Timecode.HOURS:
			return getHours();

		case Timecode.MINUTES:
			return getMinutes();

		case Timecode.SECONDS:
			return getSeconds();

		case Timecode.FRAMES:
			return getFrames();

		case Timecode.MILLISECONDS:
			return getMilliseconds();

		case Timecode.TOTAL_FRAMES:
			return getFrame();

		case Timecode.TOTAL_MILLISECONDS:
			return getMillisecond();

		case Timecode.TIMECODE:
			// Packed big-endian BCD widened to long, the same value getTimecode returns.
			return TimecodeImpl.toBCD(this);

		default:
			throw new IllegalArgumentException("Type \"" + type
					+ "\" is unknown.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#getFrame()
	 */
	public long getFrame() {
		// initTimes runs first so that a text-only instance gets its count; the stored count is
		// returned even when it is negative.
		this.initTimes();
		return this.frame;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#getFrames()
	 */
	public int getFrames() {
		this.initTimes();
		return this.calculatedValues.frameInSecond;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#getFramesPerSecond()
	 */
	public int getFramesPerSecond() {
		return this.fps;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#getHours()
	 */
	public int getHours() {
		this.initTimes();
		return this.calculatedValues.hours;
	}

	public int getTimecode() {
		this.initTimes();
		return this.calculatedValues.timecodeBCD;
	}

	/**
	 * When frame is unset and only text is present, the text is parsed with the current fps and
	 * copied in. If parsing fails, the getters throw IllegalArgumentException with the parse
	 * error.
	 */
	private synchronized void initTimes() {

		if (this.calculatedValues == null) {
			if (frame < 0 && this.timecodeString != null) {
				try {
					TimecodeImpl newSegTime = TimecodeImpl.parse(fps,
							this.timecodeString);
					// clone must run before the snapshot is assigned, because its setters call
					// clearTimes, which would discard a snapshot made earlier. It also drops the
					// text, so toString later rebuilds the label from the count.
					this.clone(newSegTime);
					this.calculatedValues = new CalculatedValues(this.fps,
							newSegTime.dropframe, newSegTime.frame);
				} catch (ParseException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}

			} else {
				// Once frame is non-negative, any stored text is ignored for the derived values.
				this.calculatedValues = new CalculatedValues(this.fps,
						this.dropframe, this.frame);
			}
		}
	}

	private synchronized void clearTimes() {
		this.calculatedValues = null;
		this.timecodeString = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#getMillisecond()
	 */
	public long getMillisecond() {
		this.initTimes();
		return this.calculatedValues.millisecond;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#getMilliseconds()
	 */
	public int getMilliseconds() {
		this.initTimes();
		return this.calculatedValues.milliseconds;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#getMinutes()
	 */
	public int getMinutes() {
		this.initTimes();
		return this.calculatedValues.minutes;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#getSeconds()
	 */
	public int getSeconds() {
		this.initTimes();
		return this.calculatedValues.seconds;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#getTime()
	 */
	public Date getTime() {
		this.initTimes();
		return this.calculatedValues.time;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#hasDropFrames()
	 */
	public boolean hasDropFrames() {
		this.initTimes();
		// Goes through initTimes so that a text-only instance reports the flag implied by its
		// separator.
		return this.dropframe;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.solrotix.marcus.media.Timecode#setDropFrames(boolean)
	 */
	public synchronized void setDropFrames(boolean isDropFrame) {
		this.clearTimes();
		this.dropframe = isDropFrame;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#setFrame(long)
	 */
	public synchronized void setFrame(long frame) {
		this.clearTimes();
		this.frame = frame;
	}

	/*
	 * @see com.solrotix.marcus.media.Timecode#setFramesPerSecond(int)
	 */
	public synchronized void setFramesPerSecond(int framesPerSecond) {
		// The frame count is kept, so the same count reads as another label. For example, frame 30
		// is 00:00:01:00 at 30 fps but 00:00:01:05 at 25 fps.
		this.clearTimes();
		this.fps = framesPerSecond;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#setMillisecond(long)
	 */
	public synchronized void setMillisecond(long millisecond) {
		this.clearTimes();
		double millisPerFrame;
		// Reads the current flag and fps, so set both before calling this method or setTime.
		// Example: 60000 ms at 30 fps with the flag gives round(1798.2) = 1798 frames, which is
		// 00:00:59;28.
		if (this.dropframe) {

			millisPerFrame = 1001. / (double) this.fps;
		} else {
			millisPerFrame = 1000. / (double) this.fps;
		}
		this.frame = Math.round(millisecond / millisPerFrame);
	}

	/**
	 * Set time of day.
	 * 
	 * @param c
	 *            - calendar whose time of day is used
	 */
	public synchronized void setTime(Calendar c) {

		// Only the time-of-day fields are used, in the calendar's own zone; the date is ignored.
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);
		int millis = c.get(Calendar.MILLISECOND);
		this.setMillisecond((long) (hour * (60 * 60 * 1000) + minutes
				* (60 * 1000) + seconds * (1000) + millis));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#setTime(java.util.Date)
	 */
	public synchronized void setTime(Date time) {

		// Interpreted in the default time zone.
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		this.setTime(c);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#setTimecode(int)
	 */
	public synchronized void setTimecode(int bcdTimecode) {
		this.setTimecode(bcdTimecode, BCD_TYPE.BIG_ENDEAN);
	}

	public synchronized void setTimecode(int bcdTimecode, BCD_TYPE type) {
		this.clearTimes();
		// Bit 30 sets the flag whatever the digit order.
		this.dropframe = ((bcdTimecode & 0x40000000) == (1 << 30)); // drop frame flag bit
		int hour = 0;
		int minutes = 0;
		int seconds = 0;
		int frame = 0;

		switch (type) {
		case BIG_ENDEAN:
			// Example: 0x01020304 decodes to 01:02:03:04.
			hour = (((bcdTimecode & 0x30000000) >>> 28) * 10); // 2 bits
			// only
			hour += (bcdTimecode & 0xf000000) >>> 24; // 4 bits
			minutes = (((bcdTimecode & 0x700000) >>> 20) * 10); // 3 bits
			// only
			minutes += (bcdTimecode & 0xf0000) >>> 16; // 4 bits
			seconds = (((bcdTimecode & 0x7000) >>> 12) * 10); // 3 bits
			// only
			seconds += (bcdTimecode & 0xf00) >>> 8; // 4 bits
			frame = (((bcdTimecode & 0x70) >>> 4) * 10); // 3 bits only
			frame += bcdTimecode & 0xf; // 4 bits
			break;

		case LITTLE_ENDEAN:
			// The reverse order: frame tens get two bits and hour tens three.
			frame = (((bcdTimecode & 0x30000000) >>> 28) * 10); // 2 bits
			// only
			frame += (bcdTimecode & 0xf000000) >>> 24; // 4 bits
			seconds = (((bcdTimecode & 0x700000) >>> 20) * 10); // 3 bits
			// only
			seconds += (bcdTimecode & 0xf0000) >>> 16; // 4 bits
			minutes = (((bcdTimecode & 0x7000) >>> 12) * 10); // 3 bits
			// only
			minutes += (bcdTimecode & 0xf00) >>> 8; // 4 bits
			hour = (((bcdTimecode & 0x70) >>> 4) * 10); // 3 bits only
			hour += bcdTimecode & 0xf; // 4 bits
			break;

		default:
			throw new IllegalArgumentException(
					"BCD type must be one of the supported types.");
		}

		// A missing drop-frame label moves to the first valid one, so 00:01:00;00 becomes
		// 00:01:00;02.
		if (this.dropframe && minutes % 10 != 0 && seconds == 0
				&& (frame == 0 || frame == 1)) {
			frame = 2;
		}

		// Computed on the nondrop grid and converted back to a real count when the flag is set;
		// this.fps must already be set.
		long nondrop_frame = (hour * (60 * 60 * this.fps))
				+ (minutes * (60 * this.fps)) + (seconds * this.fps) + frame;

		if (this.dropframe) {
			this.frame = TimecodeImpl
					.convertToDropFrames(this.fps, nondrop_frame);
		} else {
			this.frame = nondrop_frame;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#add(int, long)
	 */
	public synchronized void add(int type, long value) {
		// A timecode known only by its text gets its frame count first.
		this.initTimes();

		switch (type) {
		case Timecode.HOURS:
			// getFramesPerHour reflects the drop flag and is read before the frame count changes.
			this.frame += value * this.getFramesPerHour();
			break;

		case Timecode.MINUTES:
			// Minutes and seconds move the label, so a drop-frame timecode keeps its frame digits
			// across dropping minutes.
			this.addToLabel(value * 60 * this.fps);
			break;

		case Timecode.SECONDS:
			this.addToLabel(value * this.fps);
			break;

		case Timecode.FRAMES:
		case Timecode.TOTAL_FRAMES:

			this.frame += value;
			break;

		case Timecode.MILLISECONDS:
		case Timecode.TOTAL_MILLISECONDS:
			// Rounded at the real rate; 1000 ms at 30 fps with the flag is round(29.97) = 30
			// frames.
			long frameValue = Math.round(value * 1 / this.getMillisPerFrame());
			this.frame += frameValue;
			break;

		case Timecode.TIMECODE:
			// The value is read as a big-endian BCD word at this fps. Its own bit 30, not this
			// object's flag, decides how its digits map to a count.
			Timecode tempTimecode = new TimecodeImpl(this.fps, (int) value);
			long seconds = tempTimecode.getFrame();
			this.frame += seconds;
			break;

		default:
			throw new IllegalArgumentException("Type \"" + type
					+ "\" is unknown.");
		}
		// The count changed directly, so the snapshot and cached string must be discarded.
		this.clearTimes();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#subtract(int, long)
	 */
	public synchronized void subtract(int type, long value) {
		this.initTimes();

		switch (type) {
		case Timecode.HOURS:

			// Results below zero stay in frame, while the labels show zero.
			this.frame -= value * this.getFramesPerHour();
			break;

		case Timecode.MINUTES:
			this.addToLabel(-value * 60 * this.fps);
			break;

		case Timecode.SECONDS:
			this.addToLabel(-value * this.fps);
			break;

		case Timecode.FRAMES:
		case Timecode.TOTAL_FRAMES:
			this.frame -= value;
			break;

		case Timecode.MILLISECONDS:
		case Timecode.TOTAL_MILLISECONDS:
			this.frame -= Math.round(value / this.getMillisPerFrame());
			break;

		case Timecode.TIMECODE:
			Timecode tempTimecode = new TimecodeImpl(this.fps, (int) value);
			long seconds = tempTimecode.getFrame();
			this.frame -= seconds;
			break;

		default:
			throw new IllegalArgumentException("Type \"" + type
					+ "\" is unknown.");
		}
		this.clearTimes();

	}

	/**
	 * Moves the timecode label by a number of nondrop frames. With drop frames the label is
	 * moved, not the frame count, so that whole minutes and seconds keep the frame label; a label
	 * that does not exist (00 and 01 at second 0 of a minute not divisible by ten) becomes the
	 * first valid one.
	 */
	private void addToLabel(long nondropFrames) {
		if (!this.dropframe) {
			this.frame += nondropFrames;
			return;
		}
		int framesToDrop = this.fps / 15;
		long label = convertToNonDropFrames(this.fps, this.frame) + nondropFrames;
		long frameInMinute = label % (60 * this.fps);
		// Example at 30 fps: frame 0 plus one minute gives label 1800, which sits at frame 0 of
		// minute 1, so it moves to 1802 and then to frame 1800, which is 00:01:00;02.
		if (frameInMinute < framesToDrop && (label / (60 * this.fps)) % 10 != 0) {
			label += framesToDrop - frameInMinute;
		}
		this.frame = convertToDropFrames(this.fps, label);
	}

	public String toXML() {
		return toXML(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrotix.marcus.media.Timecode#toString()
	 */
	@Override
	public String toString() {
		this.initTimes();

		// Cached until the next mutator. If XML text was set while frame was already non-negative,
		// that text is returned unchanged.
		if (this.timecodeString == null) {

			int hour = this.calculatedValues.hours;
			int minutes = this.calculatedValues.minutes;
			int seconds = this.calculatedValues.seconds;
			int frames = this.calculatedValues.frameInSecond;

			StringBuffer newTimecode = new StringBuffer(50);
			newTimecode.append((hour < 10 ? "0" : "") + hour);

			newTimecode.append(":");

			newTimecode.append((minutes < 10 ? "0" : "") + minutes);

			newTimecode.append(":");
			newTimecode.append((seconds < 10 ? "0" : "") + seconds);

			// The semicolon marks drop frame, and parse reads it back as such.
			if (dropframe) {
				newTimecode.append(";");
			} else {
				newTimecode.append(":");
			}

			newTimecode.append((frames < 10 ? "0" : "") + frames);

			this.timecodeString = newTimecode.toString();
		}

		return this.timecodeString;
	}

	/**
	 * @param ts
	 */
	public void clone(Timecode ts) {
		if (ts == null) {
			return;
		}
		// The order fps, flag, frame only stores values; reading them from ts may first parse ts's
		// text.
		this.setFramesPerSecond(ts.getFramesPerSecond());
		this.setDropFrames(ts.hasDropFrames());
		this.setFrame(ts.getFrame());

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		// Compares through getters, so pending text is parsed first; type and text are not
		// compared.
		if (object instanceof Timecode) {
			Timecode testTimecode = (Timecode) object;
			if (this.getFrame() == testTimecode.getFrame()
					&& this.getFramesPerSecond() == testTimecode
							.getFramesPerSecond()
					&& this.hasDropFrames() == testTimecode.hasDropFrames()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Built from the same values that equals compares.
		return (int) (31 * (31 * this.getFrame() + this.getFramesPerSecond()) + (this.hasDropFrames() ? 1 : 0));
	}

	/**
	 * parse
	 * 
	 * @param fps
	 * @param timecode
	 * @return
	 * @throws ParseException 
	 */
	public static TimecodeImpl parse(int fps, String timecode) throws ParseException {
		
		if(timecode == null) {
			throw new ParseException("Timecode cannot be null", 0);
		}
		timecode = timecode.trim();
		// Accepts one or two digits per field, any of : . ; , before the frame, and an optional
		// @nn suffix.
		if(!timecode.matches("[0-9]{1,2}:[0-9]{1,2}:[0-9]{1,2}[:\\.;,][0-9]{1,2}(@[0-9]{1,2})?")) {
			throw new ParseException("Timecode in not in valid format of \"00:00:00[:|.|;|,]00[@00]\"", 0);
		}
		// A semicolon or comma means drop frame; a colon or dot means nondrop. The frame rate
		// always comes from the caller.
		boolean isDropFrame = (timecode.indexOf(';') > 0 || timecode
				.indexOf(',') > 0);
		// Yields four parts, or five when the @ suffix is present.
		final String [] split = timecode.split("[:.;,@]");
		int hour = Integer.parseInt(split[0]);
		int mm = Integer.parseInt(split[1]);
		int ss = Integer.parseInt(split[2]);
		int ff = Integer.parseInt(split[3]);
		int subframe = 0;
		
		if(split.length > 4){
			subframe = Integer.parseInt(split[4]);
		}
	
		// For example, 00:01:00;00 at 30 fps becomes 00:01:00;02, which is frame 1800.
		if (isDropFrame && mm % 10 != 0 && ss == 0
				&& (ff == 0 || ff == 1)) {
			ff = 2;
		}
		return new TimecodeImpl(fps, isDropFrame, hour, mm, ss, ff, subframe);
	}

	/**
	 * @param fps
	 * @param frame
	 * @return
	 */
	public static long convertToDropFrames(int fps, long frame) {
		int framesToDrop = (fps / 15);
		int nondropFramesPerMinute = (60 * fps);
		int nondropFramesPerTenMinutes = (nondropFramesPerMinute * 10);

		// Input is a position on the nondrop grid. framesToDrop is removed for every started
		// minute except each tenth one. At 30 fps, 1802 gives 1800 and 18000 gives 17982.
		long nondrop_frames_prev_minutes_to_drop = framesToDrop
				* (frame / nondropFramesPerMinute);
		long prevMinutesDeduction = framesToDrop
				* (frame / nondropFramesPerTenMinutes);
		nondrop_frames_prev_minutes_to_drop -= prevMinutesDeduction;
		long framesSinceDrop = frame - nondrop_frames_prev_minutes_to_drop;

		return framesSinceDrop;
	}

	/**
	 * @param fps
	 * @param frame
	 * @return
	 */
	public static long convertToNonDropFrames(int fps, long frame) {
		int framesToDrop = (fps / 15);
		int nondropFramesPerMinute = (60 * fps);
		int framesPerMinute = (nondropFramesPerMinute - framesToDrop);
		int framesPerTenMinutes = (framesPerMinute * 10) + framesToDrop;

		// Inverse of convertToDropFrames: each whole ten-minute block adds nine minutes of dropped
		// labels, and each minute after the first within the block adds one. Examples at 30 fps:
		// 1798 gives 1798, 1800 gives 1802 and 17982 gives 18000.
		long remainder = frame % framesPerTenMinutes;
		// When remainder is below framesToDrop the second quotient is negative but truncates to
		// zero, so frame 0 gives 0.
		long retFrames = frame + (9 * framesToDrop * (frame / framesPerTenMinutes))
				+ (framesToDrop * ((remainder - framesToDrop) / framesPerMinute));

		return retFrames;
	}

	/**
	 * @param timecodeBCD
	 *            - bcd timecode
	 * @return boolean
	 */
	public static boolean isValidBCD(int timecodeBCD) {
		// Only bit 31 is checked; digit ranges and the flag are not examined.
		if ((timecodeBCD & 0x80000000) != 0) {

			return false;
		}
		return true;

	}

	/**
	 * @param tc
	 * @return
	 */
	public static int toBCD(Timecode tc) {
		return toBCD(tc, BCD_TYPE.BIG_ENDEAN);
	}

	/**
	 * @param tc
	 * @param type
	 * @return
	 */
	public static int toBCD(Timecode tc, BCD_TYPE type) {
		// Reads the labels through getters, so the snapshot is built first if needed.
		int dropFrameFlag = (tc.hasDropFrames()) ? 1 : 0;
		int newTimecode = 0;

		int hr = tc.getHours();
		int mm = tc.getMinutes();
		int ss = tc.getSeconds();
		int ff = tc.getFrames();

		switch (type) {
		case BIG_ENDEAN:
			newTimecode = (dropFrameFlag & 0x1) << 30;
			newTimecode += ((hr / 10) & 0x3) << 28; // 2 bits only
			newTimecode += ((hr % 10) & 0xf) << 24; // 4 bits
			newTimecode += ((mm / 10) & 0x7) << 20; // 3 bits only
			newTimecode += ((mm % 10) & 0xf) << 16; // 4 bits
			newTimecode += ((ss / 10) & 0x7) << 12; // 3 bits only
			newTimecode += ((ss % 10) & 0xf) << 8; // 4 bits
			newTimecode += ((ff / 10) & 0x7) << 4; // 3 bits only
			newTimecode += ((ff % 10) & 0xf); // 4 bits
			break;

		case LITTLE_ENDEAN:
			newTimecode = (dropFrameFlag & 0x1) << 30;
			// The frame tens digit gets only two bits here, mirroring the LITTLE_ENDEAN branch of
			// setTimecode.
			newTimecode += ((ff / 10) & 0x3) << 28; // 2 bits only
			newTimecode += ((ff % 10) & 0xf) << 24; // 4 bits
			newTimecode += ((ss / 10) & 0x7) << 20; // 3 bits only
			newTimecode += ((ss % 10) & 0xf) << 16; // 4 bits
			newTimecode += ((mm / 10) & 0x7) << 12; // 3 bits only
			newTimecode += ((mm % 10) & 0xf) << 8; // 4 bits
			newTimecode += ((hr / 10) & 0x7) << 4; // 3 bits only
			newTimecode += ((hr % 10) & 0xf); // 4 bits
			break;

		default:
			throw new IllegalArgumentException(
					"BCD type must be one of the supported types.");
		}

		return newTimecode;
	}

	/**
	 * @return
	 */
	public static String toXML(Timecode timecode) {
		try { 
			return jaxbUtil().toXML(timecode);
		} catch (JAXBException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			return sw.toString();
		}
	}

	public static Timecode loadFromXML(CharSequence xml) throws JAXBException {
		return (Timecode) jaxbUtil().loadFromXML(xml);
	}

	/**
	 * @return the number of frames in an SMPTE hour.
	 */
	public int getFramesPerHour() {
		// Used by add and subtract for HOURS, where it is 107892 rather than 108000 at 30 fps with
		// the flag.
		this.initTimes();
		return this.calculatedValues.framesPerHour;

	}

	/**
	 * @return the number of nondrop frames in an SMPTE hour.
	 */
	protected int _nondropFramesPerHour() {
		this.initTimes();
		return this.calculatedValues.nondropFramesPerHour;
	}

	/**
	 * @return the number of frames in an SMPTE minute.
	 */
	public int getFramesPerMinute() {
		this.initTimes();
		return this.calculatedValues.framesPerMinute;

	}

	/**
	 * @return the number of nondrop frames in an SMPTE minute.
	 */
	protected int _nondropFramesPerMinute() {
		this.initTimes();
		return this.calculatedValues.nondropFramesPerMinute;
	}

	/**
	 * @return the number of frames to drop per minute.
	 */
	protected int _framesToDrop() {
		this.initTimes();
		return this.calculatedValues.framesToDrop;
	}

	/**
	 * @return milliseconds per frame for current fps()
	 */
	public double getMillisPerFrame() {
		this.initTimes();
		return this.calculatedValues.millisPerFrame;
	}

	/**
	 * @return
	 */
	protected double _nondropMillisPerFrame() {
		this.initTimes();
		return this.calculatedValues.nondropMillisPerFrame;
	}

	/**
	 * @return
	 */
	protected long _frame_nondrop() {
		this.initTimes();
		return this.calculatedValues.frame_nondrop;
	}

	/**
	 * Element text is the label from toString.
	 */
	protected String getXmlValue() {
		return this.toString();
	}

	@XmlValue
	protected synchronized void setXmlValue(String timecode) {
		// Only the caches are cleared, not frame, so the text drives the values only while frame
		// is still negative.
		this.clearTimes();
		if (timecode != null) {
			this.timecodeString = timecode.trim();
		}
	}

	/**
	 * @return
	 * @throws JAXBException
	 */
	private static JAXBUtil jaxbUtil() throws JAXBException {
		// Created on first call and then shared by every instance.
		if (jaxbUtil == null) {
			jaxbUtil = new JAXBUtil(JAXB_CLASSES);
		}
		return jaxbUtil;
	}
}
