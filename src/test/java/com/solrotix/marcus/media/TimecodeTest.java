/*
 * Checks TimecodeImpl at 25 fps, at 30 fps non-drop and at 30 fps drop-frame. It covers frame
 * counts and printed labels, text parsing, adding and subtracting by field, XML read from text
 * alone, BCD packing and the conversions between real frames and drop-frame labels. The df helper
 * builds 30 fps drop-frame timecodes with zero as the last constructor argument, which is the
 * value parse fills from the number after "@".
 */
package com.solrotix.marcus.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class TimecodeTest {

	private static TimecodeImpl df(int h, int m, int s, int f) {
		return new TimecodeImpl(30, true, h, m, s, f, 0);
	}

	@Test
	public void buildsAndPrintsAtEachRate() {
		TimecodeImpl pal = new TimecodeImpl(25, false, 1, 2, 3, 4, 0);
		// The total frame count is ((1 * 60 + 2) * 60 + 3) * 25 + 4 = 93079, and a timecode built
		// from that count is equal to one built from its fields and has the same hash code.
		assertEquals(((1 * 60 + 2) * 60 + 3) * 25 + 4, pal.getFrame());
		assertEquals("01:02:03:04", pal.toString());
		assertEquals(pal, new TimecodeImpl(25, false, pal.getFrame()));
		assertEquals(pal.hashCode(), new TimecodeImpl(25, false, pal.getFrame()).hashCode());

		TimecodeImpl ntsc = new TimecodeImpl(30, false, 0L);
		// At 30 fps non-drop, 108000 frames are exactly one hour, and the extra 45 frames are one
		// second and 15 frames, so getFrames gives 15 while getFrame gives the total.
		ntsc.setFrame(108000 + 45);
		assertEquals("01:00:01:15", ntsc.toString());
		assertEquals(1, ntsc.getHours());
		assertEquals(15, ntsc.getFrames());

		// 29.97 drop-frame: labels ;00 and ;01 are skipped at every minute but each tenth
		assertEquals(107892, df(1, 0, 0, 0).getFrame());
		assertEquals(1800, df(0, 1, 0, 2).getFrame());
		assertEquals(17982, df(0, 10, 0, 0).getFrame());
		assertEquals("00:00:59;29", new TimecodeImpl(30, true, 1799L).toString());
		// Frame 1800 is the first frame of minute 1, whose labels start at ;02.
		assertEquals("00:01:00;02", new TimecodeImpl(30, true, 1800L).toString());
		assertEquals("00:10:00;00", new TimecodeImpl(30, true, 17982L).toString());
		// Minute 10 skips nothing, so 1800 frames after 00:10:00;00 lands on minute 11, which
		// starts at ;02.
		assertEquals("00:11:00;02", new TimecodeImpl(30, true, 17982L + 1800).toString());
		assertEquals("01:00:00;00", new TimecodeImpl(30, true, 107892L).toString());
		// Both timecodes count 30 frames, but the drop-frame mode takes part in equality.
		assertNotEquals(df(0, 0, 1, 0), new TimecodeImpl(30, false, 30L));
	}

	@Test
	public void parsesText() throws Exception {
		assertEquals(new TimecodeImpl(25, false, 1, 2, 3, 4, 0), TimecodeImpl.parse(25, "1:2:3:4"));
		// Label ;00 does not exist at minute 11, so parsing moves it forward to ;02.
		assertEquals(df(0, 11, 0, 2), TimecodeImpl.parse(30, "00:11:00;00"));
		assertEquals(new TimecodeImpl(25, false, 0, 0, 0, 1, 12), TimecodeImpl.parse(25, "00:00:00:01@12"));
		// These texts are refused: an empty value after "@", three fields, letters in a field and
		// three digits after "@".
		for (String bad : new String[] {"00:00:00:1@", "00:00:00", "aa:00:00:00", "00:00:00:00@123"}) {
			try {
				TimecodeImpl.parse(25, bad);
				fail(bad);
			} catch (ParseException e) {
				// refused
			}
		}
	}

	@Test
	public void addsAndSubtracts() throws Exception {
		TimecodeImpl pal = new TimecodeImpl(25, false, 0, 0, 0, 0, 0);
		pal.add(Timecode.HOURS, 1);
		pal.add(Timecode.MINUTES, 2);
		pal.add(Timecode.SECONDS, 3);
		pal.add(Timecode.FRAMES, 4);
		assertEquals("01:02:03:04", pal.toString());
		// Subtracting 62 minutes borrows from the hour, so 01:02:03:04 becomes 00:00:03:04 before
		// the frames go.
		pal.subtract(Timecode.MINUTES, 62);
		pal.subtract(Timecode.FRAMES, 4);
		assertEquals("00:00:03:00", pal.toString());

		TimecodeImpl drop = df(0, 0, 30, 0);
		// Adding by field works on the label and not on the frame count: 30 seconds plus 120 gives
		// 00:02:30;00, where adding 3600 real frames would have shifted the frame field.
		drop.add(Timecode.SECONDS, 120);
		assertEquals("00:02:30;00", drop.toString());
		drop.add(Timecode.MINUTES, 8);
		assertEquals("00:10:30;00", drop.toString());
		drop.add(Timecode.MINUTES, 1);
		assertEquals("00:11:30;00", drop.toString());
		drop.subtract(Timecode.MINUTES, 11);
		assertEquals("00:00:30;00", drop.toString());
		drop.add(Timecode.SECONDS, 30);
		// A result that lands on a skipped label is moved forward, so 00:01:00;00 becomes ;02. The
		// later subtraction keeps that frame field and gives 00:00:59;02.
		assertEquals("00:01:00;02", drop.toString());
		drop.subtract(Timecode.SECONDS, 1);
		assertEquals("00:00:59;02", drop.toString());
		drop.add(Timecode.HOURS, 1);
		assertEquals("01:00:59;02", drop.toString());

		// a timecode read from its text alone keeps its value
		TimecodeImpl text = (TimecodeImpl) TimecodeImpl.loadFromXML(
				"<Timecode fps=\"25\" dropframe=\"false\">00:00:10:00</Timecode>");
		// A timecode read from its element text alone still has a value, so adding and subtracting
		// work on it.
		text.add(Timecode.FRAMES, 5);
		assertEquals("00:00:10:05", text.toString());
		text = (TimecodeImpl) TimecodeImpl.loadFromXML("<Timecode fps=\"25\" dropframe=\"false\">00:00:10:00</Timecode>");
		text.subtract(Timecode.SECONDS, 1);
		assertEquals("00:00:09:00", text.toString());

		// text that is no timecode gives its parse error, not a missing value
		Timecode bad = TimecodeImpl.loadFromXML("<Timecode fps=\"25\" dropframe=\"false\">ten seconds</Timecode>");
		// Reading the XML does not fail; the parse error shows up when a field is first read,
		// wrapped in an IllegalArgumentException.
		try {
			bad.getHours();
			fail("read a timecode from \"ten seconds\"");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getCause() instanceof java.text.ParseException);
		}
	}

	@Test
	public void encodesAndDecodesBcd() {
		TimecodeImpl tc = new TimecodeImpl(25, false, 1, 23, 45, 12, 0);
		// Big-endian BCD packs hours, minutes, seconds and frames as one pair of decimal digits
		// each, from the high byte down; little-endian reverses the byte order.
		assertEquals(0x01234512, TimecodeImpl.toBCD(tc));
		assertEquals(0x12452301, TimecodeImpl.toBCD(tc, Timecode.BCD_TYPE.LITTLE_ENDEAN));
		assertEquals(tc, new TimecodeImpl(25, 0x01234512));
		assertEquals(tc, new TimecodeImpl(25, 0x12452301, Timecode.BCD_TYPE.LITTLE_ENDEAN));

		TimecodeImpl drop = new TimecodeImpl(30, 0);
		// After setTimecode the value prints with the drop-frame separator and comes back
		// unchanged from getTimecode and toBCD.
		drop.setTimecode(0x40112002);
		assertEquals("00:11:20;02", drop.toString());
		assertEquals(0x40112002, drop.getTimecode());
		assertEquals(0x40112002, TimecodeImpl.toBCD(drop));
	}

	@Test
	public void dropFrameConversionsAreInverses() {
		// Every seventh frame over three drop-frame hours maps to a label count and back to the
		// same frame.
		for (long frame = 0; frame < 3 * 107892; frame += 7) {
			long label = TimecodeImpl.convertToNonDropFrames(30, frame);
			assertEquals(frame, TimecodeImpl.convertToDropFrames(30, label));
		}
		assertEquals(1798, TimecodeImpl.convertToNonDropFrames(30, 1798));
		// The first minute skips nothing, so 1798 stays as it is. Frame 1800 becomes label count
		// 1802 after the two skipped labels, and 17982 becomes 18000 after nine minutes of two
		// skipped labels each.
		assertEquals(1802, TimecodeImpl.convertToNonDropFrames(30, 1800));
		assertEquals(18000, TimecodeImpl.convertToNonDropFrames(30, 17982));
	}
}
