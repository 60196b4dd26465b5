/*
 * Builds reader packets byte by byte and feeds them to the clear, original and enhanced layouts of
 * PrepCardDataParse. For each layout it checks the card type, each track's bytes and length, the
 * encrypted tracks and the additional security information. One damaged packet per layout must be
 * refused.
 */
package com.misanor.cardparse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class PrepCardDataParseTest
{
    // Strings are taken as their bytes, numbers as one byte each.
    private static byte[] packet(Object... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            // Writes as many bytes as the string has characters, which matches getBytes only for
            // single-byte text such as the ASCII used here.
            if (part instanceof String) out.write(((String) part).getBytes(), 0, ((String) part).length());
            else if (part instanceof byte[]) out.write((byte[]) part, 0, ((byte[]) part).length);
            else out.write((Integer) part);
        }
        return out.toByteArray();
    }

    private static byte[] fill(int n, int value)
    {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /**
     * Parsed tracks sit in buffers that can be longer than the track, so only the first len bytes
     * are compared.
     */
    private static byte[] track(byte[] t, int len)
    {
        return Arrays.copyOf(t, len);
    }

    @Test
    public void clearLayout()
    {
        // tracks 1-3 present, 1 and 3 read well, 2 unreadable; ISO
        byte[] buf = packet(0x2f, 0x00, "1 05", "%AB?x", "\r\n", "2E00", "\r\n", "3 03", ";1?", "\r\n");
        PrepCardDataParse p = new PrepCardDataParse();
        // Each record is a track number, a status character and a two-digit length, then the bytes
        // and CR LF: 1 05 carries the five bytes of %AB?x, and 2E00 leaves track 2 with no bytes
        // and an error flag.
        assertTrue(p.parseDataClear(buf.length, buf));
        assertEquals("_ISO", p.cardType);
        assertArrayEquals("%AB?x".getBytes(), track(p.t1, p.t1Len));
        assertEquals(0, p.t1Error);
        assertEquals(0, p.t2Len);
        assertEquals(1, p.t2Error);
        assertArrayEquals(";1?".getBytes(), track(p.t3, p.t3Len));
        assertEquals(0, p.t3Error);

        // JIS II: its one track, in the track 2 position, is track 4
        buf = packet(0x3a, 0x04, "2 03", "ABC", "\r\n");
        p = new PrepCardDataParse();
        assertTrue(p.parseDataClear(buf.length, buf));
        assertEquals("_JISII", p.cardType);
        assertArrayEquals("ABC".getBytes(), track(p.t4, p.t4Len));

        // damaged: the length runs past the end
        buf = packet(0x3f, 0x00, "1 09", "%AB?x", "\r\n");
        // The declared length 9 exceeds the seven bytes left after the header (five of data plus
        // CR LF), so parsing fails.
        assertFalse(new PrepCardDataParse().parseDataClear(buf.length, buf));
    }

    @Test
    public void originalLayout()
    {
        byte[] ksn = packet("0123456789");
        // STX, length, ISO, status, lengths 5 3 0, tracks, 16 AES bytes, a hash, the KSN
        byte[] buf = packet(0x02, 0x00, 0x00, 0x00, 0x07, 5, 3, 0, "%AB?x", ";1?",
                fill(16, 0xee), fill(20, 0x11), ksn);
        PrepCardDataParse p = new PrepCardDataParse();
        // Tracks follow the three length bytes in order, 5 then 3 then none; the 16 filled bytes
        // come back as track 1's encrypted data and the final 10 bytes as the additional security
        // information.
        assertTrue(p.parseDataOriginal(buf.length, buf, PrepCardDataParse.MSR_DE_AES_DUKPT));
        assertEquals("_ISO/ABA", p.cardType);
        assertArrayEquals("%AB?x".getBytes(), track(p.t1, p.t1Len));
        assertArrayEquals(";1?".getBytes(), track(p.t2, p.t2Len));
        assertArrayEquals(fill(16, 0xee), track(p.t1e, p.t1eLen));
        assertArrayEquals(ksn, p.additionalSecurityInfo);
        assertEquals(10, p.addInfoLen);

        // damaged: the KSN is cut short
        buf = Arrays.copyOf(buf, buf.length - 1);
        // With the last byte gone the KSN is only nine bytes, so the parse fails.
        assertFalse(new PrepCardDataParse().parseDataOriginal(buf.length, buf, PrepCardDataParse.MSR_DE_AES_DUKPT));
    }

    @Test
    public void enhancedLayout()
    {
        byte[] ksn = packet("0123456789");
        // masked tracks 1 and 2; encrypted 1 and 2, hashes of 1 and 2, KSN; TDES pads to 8
        byte[] buf = packet(0x02, 0x00, 0x00, 0x80, 0x07, 5, 9, 0, 0x03, 0x9b, "%AB?x", ";1******?",
                fill(8, 0xe1), fill(16, 0xe2), fill(40, 0x11), ksn, 0x03, 0x00);
        PrepCardDataParse p = new PrepCardDataParse();
        // TDES rounds each track up to 8-byte blocks: 5 bytes of track 1 give 8 encrypted bytes
        // and 9 of track 2 give 16; the two hashes take the 40 bytes before the KSN.
        assertTrue(p.parseDataEnhanced(buf.length, buf, 2));
        assertEquals("_ISO/ABA", p.cardType);
        assertArrayEquals("%AB?x".getBytes(), track(p.t1, p.t1Len));
        assertArrayEquals(";1******?".getBytes(), track(p.t2, p.t2Len));
        assertArrayEquals(fill(8, 0xe1), track(p.t1e, p.t1eLen));
        assertArrayEquals(fill(16, 0xe2), track(p.t2e, p.t2eLen));
        assertArrayEquals(ksn, p.additionalSecurityInfo);

        // a serial number moves the KSN on by 10 bytes
        buf = packet(0x02, 0x00, 0x00, 0x80, 0x07, 0, 3, 0, 0x82, 0x80, ";1?", "SN00000001", ksn);
        p = new PrepCardDataParse();
        // Ten bytes of serial number sit between track 2 and the KSN, and the parser still finds
        // the KSN after them.
        assertTrue(p.parseDataEnhanced(buf.length, buf, 2));
        assertArrayEquals(ksn, p.additionalSecurityInfo);

        // damaged: no track, masked or encrypted
        buf[8] = 0;
        // Zeroing index 8, the byte right after the three track lengths, leaves a packet with no
        // track, masked or encrypted, and it is refused.
        assertFalse(new PrepCardDataParse().parseDataEnhanced(buf.length, buf, 2));
    }
}
