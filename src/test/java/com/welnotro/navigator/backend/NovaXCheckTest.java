/*
 * Plain JUnit tests of NovaXCheck's frame encoding, checksum check and range generation, with no
 * Android runtime. Output of encodeData is fed straight to checkIfNovax, so the two are checked as
 * a pair. A changed byte, a foreign header and input too short for a checksum must all fail.
 */
package com.welnotro.navigator.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NovaXCheckTest {

	@Test
	public void anEncodedFramePassesTheCheckAndAChangedByteFailsIt() {
		byte[] frame = NovaXCheck.encodeData(new byte[] { 1 }, 0, 'b', 1);
		// The expected array spells out the layout: '&%', two zero bytes, the command, the length,
		// the payload, then a checksum of 0x77 plus the command, length and payload bytes.
		assertArrayEquals(new byte[] { '&', '%', 0, 0, 'b', 1, 1, (byte) (0x77 + 'b' + 1 + 1) }, frame);
		assertTrue(NovaXCheck.checkIfNovax(frame));
		byte[] payload = { 2, 4, 10, 20, 30, 40, 'x' };
		frame = NovaXCheck.encodeData(payload, 3, 'b', payload.length);
		assertTrue(NovaXCheck.checkIfNovax(frame));
		// Changing one payload byte breaks the sum.
		frame[9]++;
		assertFalse(NovaXCheck.checkIfNovax(frame));
		// no payload: the header alone is summed
		assertTrue(NovaXCheck.checkIfNovax(NovaXCheck.encodeData(new byte[0], 2, 'b', 0)));
		// another header is no Novax frame
		assertFalse(NovaXCheck.checkIfNovax(new byte[] { '#', '%', 0, 0, 'b', 0, (byte) 0xD9 }));
	}

	@Test
	public void tooShortInputs() {
		assertFalse(NovaXCheck.checkIfNovax(null));
		assertFalse(NovaXCheck.checkIfNovax(new byte[0]));
		assertFalse(NovaXCheck.checkIfNovax(new byte[] { '&' }));
		// a valid header with too few bytes for a checksum
		assertFalse(NovaXCheck.checkIfNovax(new byte[] { '&', '%', 0 }));
		// A four-byte '&$' reply has no room for a checksum, and calculateCheckSum returns null
		// for it with these arguments.
		assertFalse(NovaXCheck.checkIfNovax(new byte[] { '&', '$', 'c', 0 }));
		assertNull(NovaXCheck.calculateCheckSum(new byte[] { '&', '$', 'c', 0 }, 4, 0));
	}

	@Test
	public void genRangeCountsUpAndWrapsPast255() {
		// Counts from start up to end, end excluded; when end is below start it runs through 255
		// and wraps to 0, and equal bounds give an empty array.
		assertArrayEquals(new int[] { 3, 4, 5 }, NovaXCheck.genRange(3, 6));
		assertArrayEquals(new int[] { 254, 255, 0, 1 }, NovaXCheck.genRange(254, 2));
		assertEquals(0, NovaXCheck.genRange(7, 7).length);
	}
}
