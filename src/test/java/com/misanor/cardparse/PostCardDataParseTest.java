/*
 * Checks PostCardDataParse on hand-written track strings. One parser is reused, so a track 2 parse
 * overwrites the account number, expiration date and service code that track 1 left behind.
 */
package com.misanor.cardparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PostCardDataParseTest
{
    @Test
    public void parsesBothTracksWithoutSentinels()
    {
        PostCardDataParse p = new PostCardDataParse();
        // The name splits at '/': DOE JR gives surname and suffix, JOHN QUINCY.MR gives first
        // name, middle initial Q and title MR; after the second '^', 2512 and 101 take seven
        // characters and 123 is left.
        assertTrue(p.parseTrack1("B4111111111111111^DOE JR/JOHN QUINCY.MR^2512101123".getBytes()));
        assertEquals("4111111111111111", p.accountNumber);
        assertEquals("DOE", p.surname);
        assertEquals("JR", p.suffix);
        assertEquals("JOHN", p.firstName);
        assertEquals("Q", p.middleInitial);
        assertEquals("MR", p.title);
        assertEquals("2512", p.expirationDate);
        assertEquals("101", p.serviceCode);
        assertEquals("123", p.track1DiscretionaryData);

        assertTrue(p.parseTrack2("4111********1111=2612201987".getBytes()));
        assertEquals("4111********1111", p.accountNumber);
        assertEquals("2612", p.expirationDate);
        assertEquals("201", p.serviceCode);
        assertEquals("987", p.track2DiscretionaryData);
    }

    @Test
    public void skipsTheSentinels()
    {
        PostCardDataParse p = new PostCardDataParse();
        assertTrue(p.parseTrack1("%B4111111111111111^DOE/JANE^2512101?".getBytes()));
        assertEquals("DOE", p.surname);
        assertEquals("JANE", p.firstName);
        assertEquals("", p.middleInitial);
        // Once '?' is stripped exactly seven characters follow the second '^', so the
        // discretionary data is empty.
        assertEquals("", p.track1DiscretionaryData);

        assertTrue(p.parseTrack2(";5500000000000004=2701101?".getBytes()));
        assertEquals("5500000000000004", p.accountNumber);
        assertEquals("2701", p.expirationDate);
        assertEquals("", p.track2DiscretionaryData);
    }

    @Test
    public void rejectsMalformedTracks()
    {
        PostCardDataParse p = new PostCardDataParse();
        // Refused in turn: a format code other than B, no second '^', and only six characters
        // after it.
        assertFalse(p.parseTrack1("A4111111111111111^DOE/JOHN^2512101".getBytes()));
        assertFalse(p.parseTrack1("B4111111111111111^DOE/JOHN 2512101".getBytes()));
        assertFalse(p.parseTrack1("B4111111111111111^DOE/JOHN^251210".getBytes()));
        // No '=' separator, then six characters after '=' once both sentinels are stripped.
        assertFalse(p.parseTrack2("4111111111111111D2512101".getBytes()));
        assertFalse(p.parseTrack2(";4111111111111111=251210?".getBytes()));
    }
}
