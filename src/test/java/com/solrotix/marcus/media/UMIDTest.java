/*
 * Exercises UMID as a value: the text it prints and the two parsers that read it back, equality
 * and hashing, the setters for generation methods, instance and material numbers, and Java
 * serialization. It also checks the order-sensitive equality of MediaCollection. Each test builds
 * its own objects.
 */
package com.solrotix.marcus.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class UMIDTest {

	@Test
	public void printsAndReadsBack() {
		// Material number 300 is 0x12C, which the 66-character text ends with as the four digits
		// "012C".
		UMID umid = new UMID(UMID.TYPE_PICTURE, BigInteger.valueOf(300));
		String text = umid.toString();
		assertEquals(66, text.length());
		assertTrue(text.endsWith("012C"));
		assertEquals(umid, new UMID(text));
		// fromString also accepts the text with its first two characters dropped, and both parsers
		// give an object equal to the printed one, with the same hash.
		assertEquals(umid, UMID.fromString(text.substring(2)));
		assertEquals(umid.hashCode(), UMID.fromString(text).hashCode());
		assertEquals(UMID.TYPE_PICTURE, new UMID(text).getMaterialType());

		UMID extended = new UMID(UMID.TYPE_AUDIO);
		extended.setExtended(true);
		assertEquals(extended, new UMID(extended.toString()));
	}

	@Test
	public void settersChangeWhatIsReadBack() throws Exception {
		UMID umid = new UMID(UMID.DEFAULT_METADATA_DICTIONARY_VERSION, UMID.TYPE_MIXED,
				UMID.MATERIAL_METHOD_UUID, UMID.INSTANCE_METHOD_24BIT_PRS, null);
		assertEquals(UMID.MATERIAL_METHOD_UUID, umid.getMaterialNumberGenerationMethod());
		assertEquals(UMID.INSTANCE_METHOD_24BIT_PRS, umid.getInstanceNumberGenerationMethod());
		umid.setMaterialNumberGenerationMethod(UMID.MATERIAL_METHOD_SMPTE);
		assertEquals(UMID.MATERIAL_METHOD_SMPTE, umid.getMaterialNumberGenerationMethod());
		assertEquals(UMID.INSTANCE_METHOD_24BIT_PRS, umid.getInstanceNumberGenerationMethod());

		// The copy is read from text, so changing its instance number leaves umid as it was and
		// must change both equality and hash.
		UMID copy = new UMID(umid.toString());
		int before = copy.hashCode();
		copy.setInstanceNumber(0x123456);
		assertEquals(0x123456, copy.getInstanceNumber());
		assertNotEquals(umid, copy);
		assertNotEquals(before, copy.hashCode());
		assertEquals(copy.hashCode(), new UMID(copy.toString()).hashCode());

		// a material number with a sign byte keeps its last byte, and a shorter one clears the rest
		byte[] number = new byte[16];
		Arrays.fill(number, (byte) 0xF1);
		// All sixteen 0xF1 bytes have their top bit set, so BigInteger holds them as seventeen
		// bytes with a leading zero, yet only the sixteen number bytes come back.
		copy.setMaterialNumber(new BigInteger(1, number));
		assertArrayEquals(number, copy.getMaterialNumber());
		// BigInteger.ONE is a single byte, so the fifteen bytes before it must read back as zero
		// rather than the 0xF1 from the previous set.
		copy.setMaterialNumber(BigInteger.ONE);
		byte[] one = new byte[16];
		one[15] = 1;
		assertArrayEquals(one, copy.getMaterialNumber());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(copy);
		out.close();
		UMID received = (UMID) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(0x123456, received.getInstanceNumber());
		assertEquals(copy, received);
	}

	@Test
	public void refusesMalformedText() {
		String good = new UMID(UMID.TYPE_PICTURE).toString();
		// The inputs are two characters short, two extra characters in front, and short non-hex
		// text, and each must throw NumberFormatException; reaching fail means one was accepted.
		for (String bad : new String[] {good.substring(0, 64), "0x" + good, "abc"}) {
			try {
				new UMID(bad);
				fail(bad);
			} catch (NumberFormatException e) {
				// refused
			}
		}
	}

	@Test
	public void collectionsEqualByTheirElements() {
		MediaCollection<String> a = new MediaCollection<String>(Arrays.asList("x", "y"));
		assertEquals(a, a);
		assertEquals(a, new MediaCollection<String>(Arrays.asList("x", "y")));
		assertEquals(a.hashCode(), new MediaCollection<String>(Arrays.asList("x", "y")).hashCode());
		// The same elements in another order are not equal, so equality follows element order as a
		// list's does.
		assertNotEquals(a, new MediaCollection<String>(Arrays.asList("y", "x")));
	}
}
