/*
 * Defines a video timecode held as a count of frames since midnight at a whole frame rate, plus a
 * drop-frame flag. Hours, minutes, seconds, the frame within the second, milliseconds, a packed
 * BCD word, a time of day and an XML form are all read from that count. The int constants choose
 * which quantity get, add and subtract work on.
 */
package com.solrotix.marcus.media;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB maps every Timecode property through TimecodeImpl's adapter, which passes TimecodeImpl
 * instances through unchanged and copies any other implementation into one.
 */
@XmlJavaTypeAdapter(TimecodeImpl.TimecodeXmlAdapter.class)
public interface Timecode extends Serializable {
	//:TODO: In Java 5 or later use enums
	public int HOURS = 1;
	public int MINUTES = 2;
	public int SECONDS = 3;
	public int FRAMES = 4;
	public int MILLISECONDS = 5;
	public int TOTAL_FRAMES = 6;
	public int TOTAL_MILLISECONDS = 7;
	public int TIMECODE = 8;

	public static enum Type {
		OFFSET, SOURCE, TIME_OF_DAY
	}

	/**
	 * Digit order in a packed BCD word: BIG_ENDEAN puts hours in the high nibbles and frames in
	 * the low ones, and LITTLE_ENDEAN reverses them; bit 30 carries the drop-frame flag in both.
	 */
	public static enum BCD_TYPE {
		BIG_ENDEAN, LITTLE_ENDEAN
	}

	public Type getType();

	public void setType(Type type);

	public int getHours();

	public int getMinutes();

	public int getSeconds();

	public int getFrames();

	public int getMilliseconds();

	public long getFrame();

	@XmlAttribute(name = "fps", required = true)
	public int getFramesPerSecond();

	public Date getTime();

	public int getTimecode();

	@XmlAttribute(name = "dropframe", required = true)
	public boolean hasDropFrames();

	public void setFrame(long frame);

	public void setFramesPerSecond(int fps);

	public void setDropFrames(boolean dropframe);

	public void setTimecode(int bcdTimecode);

	public long getMillisecond();

	public void setMillisecond(long millisecond);

	public void setTime(Date time);

	public void add(int type, long value);

	public void subtract(int type, long value);

	public long get(int type);

	public String toXML();

	public Timecode fromXML(CharSequence xml) throws JAXBException;

	/**
	 * get string timecode of current time in SMPTE format
	 * @return - string timecode
	 */
	@Override
	public String toString();

}
