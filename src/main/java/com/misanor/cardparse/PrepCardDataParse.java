/*
 * Parses a magnetic stripe reader's raw report into up to four tracks held in public fields, using
 * one of three layouts. parseDataClear reads per-track blocks, each with a marker, a status byte
 * and a two-nibble length header. parseDataOriginal and parseDataEnhanced read a fixed header of
 * card type, status and three length bytes, followed by clear data and, for some reports, padded
 * encrypted data and trailing security fields. Each parse writes the same fields and returns false
 * when a bound or header check fails, leaving whatever it already copied in place. For JIS II
 * cards the single or surviving track is copied into the fourth-track fields, and duplicate or
 * failed tracks are dropped. Fields are not cleared when a parse starts, so a reused instance
 * keeps earlier values wherever a call does not overwrite them.
 */
package com.misanor.cardparse;

import jpos.JposConst;
import jpos.MSRConst;

/**
 * Implements the JavaPOS constant interfaces so constants such as MSR_DE_3DEA_DUKPT can be used
 * without qualification.
 */
public class PrepCardDataParse implements JposConst, MSRConst
{
    /**
     * Label chosen by each parse from a card-type field; it is set to the empty string when the
     * value matches no case.
     */
    public String cardType = "";
    /**
     * Byte counts of clear track data in t1..t4. They reach at most 255 from the two-nibble or
     * unsigned length bytes, and 127 in parseDataOriginal, which rejects negative signed bytes.
     */
    public int t1Len, t2Len, t3Len, t4Len = 0;
    /**
     * Byte counts of encrypted data in t1e..t4e, each a length rounded up to the cipher block
     * size. parseDataOriginal fills only t1eLen, with one block covering tracks 1 and 2 together.
     */
    public int t1eLen, t2eLen, t3eLen, t4eLen;
    /**
     * A value of 1 marks a track as failed; it is set from a missing status bit or from a status
     * byte that is not 32, and reset to 0 only where a branch explicitly does so.
     */
    public int t1Error, t2Error, t3Error, t4Error;
    /**
     * Fixed 512-byte buffers; only the first tNLen bytes are meaningful, and bytes beyond that may
     * be left over from earlier parses.
     */
    public byte[] t1, t2, t3, t4;
    /**
     * Encrypted counterparts of t1..t4, valid up to t1eLen..t4eLen.
     */
    public byte[] t1e, t2e, t3e, t4e;
    public int addInfoLen;
    /**
     * Ten bytes copied from the tail of the report; addInfoLen becomes 10 only when they were
     * read.
     */
    public byte[] additionalSecurityInfo;
    /**
     * Encryption type code for AES DUKPT, compared with encryptionType alongside
     * MSR_DE_3DEA_DUKPT; for any other value neither parse computes padded sizes and no session ID
     * is skipped.
     */
    public final static int MSR_DE_AES_DUKPT = 3;

    /**
     * Set by the caller before parseDataEnhanced to skip a 10-byte serial number even when the
     * report's own flag bit is clear.
     */
    public boolean hasSN;

    /**
     * Zeroes every count and error flag and allocates the buffers once; the parse methods reuse
     * these arrays rather than allocating per call.
     */
    public PrepCardDataParse() {
        t3Len = t2Len = t1Len = 0;
        t4eLen = t3eLen = t2eLen = t1eLen = 0;
        t4Error = t3Error = t2Error = t1Error = 0;
        t1 = new byte[512];
        t2 = new byte[512];
        t3 = new byte[512];
        t4 = new byte[512];
        t1e = new byte[512];
        t2e = new byte[512];
        t3e = new byte[512];
        t4e = new byte[512];
        addInfoLen = 0;
        additionalSecurityInfo = new byte[10];
        hasSN = false;
    }

    /**
     * True when n bytes starting at off fit in buf. The test is written as off <= length - n so
     * that a large off plus n cannot overflow int; a null buf throws NullPointerException.
     */
    private static boolean inBounds(byte[] buf, int off, int n) {
        return off >= 0 && n >= 0 && off <= buf.length - n;
    }

    /**
     * Reads clear-only reports. buf[0] holds track-present bits 0-2 and bits 3-5 whose absence
     * marks tracks 1-3 as errors, and buf[1] bits 2-4 give the card type. Each present track
     * follows as a 4-byte header plus data, with 2 bytes between one track's data and the next
     * header.
     */
    public boolean parseDataClear(int len, byte[] buf){
        if (!inBounds(buf, 0, 2)) return false;
        byte m_iCheck1 = buf[0];
        byte m_iCheck2 = buf[1];

        // No track-present bit set means there is nothing to parse.
        if ((m_iCheck1 & 0x07) == 0){
            return false;
        }

        if ((m_iCheck1 & 0x08) == 0) { t1Error = 1; }
        if ((m_iCheck1 & 0x10) == 0) { t2Error = 1; }
        if ((m_iCheck1 & 0x20) == 0) { t3Error = 1; }

        // Only bits 2-4 select the type; for example 0x18 (bits 3 and 4) gives "_JISI", while a
        // combination such as 0x10 gives an empty label.
        byte byTemp = (byte)(m_iCheck2 & 0x1c);
        switch (byTemp) {
            case 0:  cardType = "_ISO"; break;
            case 4:  cardType = "_JISII"; break;
            case 8: cardType = "AAMVA"; break;
            case 24: cardType =  "_JISI"; break;
            default: cardType = "";
        }

        int i = 0;
        // Track 1, when present, starts at offset 2: byte 49 as marker, a status byte where
        // anything but 32 flags an error, two bytes whose low nibbles form the length, then the
        // data from offset 6.
        if ((m_iCheck1 & 1) != 0){
            if (!inBounds(buf, 2, 4)) return false;
            if (buf[2] != 49) return false;
            if (buf[3] != 32) t1Error = 1;
            else t1Error = 0;
            // Only the low nibbles count, so 0x32 followed by 0x35 gives 2*16+5 = 37 bytes, with
            // data at offsets 6..42.
            t1Len = (buf[4] & 0x0f) * 16 + (buf[5] & 0x0f);
            if (!inBounds(buf, 6, t1Len)) return false;

            for (i = 0; i < t1Len; i++) {t1[i] = buf[i+6];}
        }

        if ((m_iCheck1 & 2) != 0){
            // Without track 1, track 2 takes the first slot at offset 2; otherwise its header
            // starts 2 bytes past track 1's data.
            if ((m_iCheck1 & 1) == 0){
                if (!inBounds(buf, 2, 4)) return false;
                if (buf[2] != 50) return false;
                if (buf[3] != 32) t2Error = 1;
                else t2Error = 0;

                t2Len = (buf[4] & 0x0f) * 16 + (buf[5] & 0x0f);
                if (!inBounds(buf, 6, t2Len)) return false;
                for (i = 0; i < t2Len; i++)
                {t2[i] = buf[i+6];}

                // A JIS II card reporting track 2 alone, with no track 3 bit, is treated as a
                // fourth-track read: the data is duplicated into t4 and parsing ends.
                if (cardType == "_JISII" && (m_iCheck1 & 4) == 0){
                    t4Error = t2Error;
                    t4Len = t2Len;
                    for (i = 0; i < t4Len; i++)
                    {t4[i] = t2[i];}
                    return true;
                }
            }
            else{
                // With t1Len = 37 the track 2 header is at 6+37+2 = 45 and its data starts at 49.
                if (!inBounds(buf, t1Len+8, 4)) return false;
                if (buf[t1Len+8] != 50) return false;
                if (buf[t1Len+9] != 32) t2Error = 1;
                else t2Error = 0;

                t2Len = (buf[t1Len+10] & 0x0f) * 16 + (buf[t1Len+11] & 0x0f);
                if (!inBounds(buf, t1Len+12, t2Len)) return false;
                for (i = 0; i < t2Len; i++)
                {t2[i] = buf[i+t1Len+12];}

                // For JIS II, a clean track 1 identical to track 2 is dropped (t1Len = 0) and
                // track 2 becomes t4; a failed track 1 clears tracks 1 and 3 and likewise promotes
                // track 2.
                if (cardType == "_JISII") {
                    if(t1Error == 0) {
                        boolean equals = false;
                        if(t1Len == t2Len) {
                            equals = true;
                            for (i = 0; i < t1Len; i++) {
                                if (t1[i] != t2[i]) {
                                    equals = false;
                                    break;
                                }
                            }
                        }
                        if (equals) {
                            t1Len = 0;
                            t4Error = t2Error;
                            t4Len = t2Len;
                            for (i = 0; i < t4Len; i++)
                            {t4[i] = t2[i];}
                        }
                    } else {
                        t1Len = 0;
                        t1Error = 0;
                        t3Len = 0;
                        t3Error = 0;
                        t4Error = t2Error;
                        t4Len = t2Len;
                        for (i = 0; i < t4Len; i++)
                        {t4[i] = t2[i];}
                    }
                }
            }
        }

        // Track 3's header position depends on which earlier tracks exist: offset 2 alone, after
        // track 2 or track 1 with a 2-byte gap, or after both at t1Len+t2Len+14. For example
        // 37+40+14 = 91, with data from 95.
        if ((m_iCheck1 & 4) != 0){
            if ((m_iCheck1 & 1) == 0){
                if ((m_iCheck1 & 2) == 0){
                    if (!inBounds(buf, 2, 4)) return false;
                    if (buf[2] != 51) return false;
                    if (buf[3] != 32) t3Error = 1;
                    else t3Error = 0;

                    t3Len = (buf[4] & 0x0f) * 16 + (buf[5] & 0x0f);
                    if (!inBounds(buf, 6, t3Len)) return false;
                    for (i = 0; i < t3Len; i++)
                    {t3[i] = buf[i+6];}
                }
                else{
                    if (!inBounds(buf, t2Len+8, 4)) return false;
                    if (buf[t2Len+8] != 51) return false;
                    if (buf[t2Len+9] != 32) t3Error = 1;
                    else t3Error = 0;

                    t3Len = (buf[t2Len+10] & 0x0f) * 16 + (buf[t2Len+11] & 0x0f);
                    if (!inBounds(buf, t2Len+12, t3Len)) return false;
                    for (i = 0; i < t3Len; i++)
                    {t3[i] = buf[i+t2Len+12];}
                }
            }else if ((m_iCheck1 & 1) != 0){
                if ((m_iCheck1 & 2) == 0){
                    if (!inBounds(buf, t1Len+8, 4)) return false;
                    if (buf[t1Len+8] != 51) return false;
                    if (buf[t1Len+9] != 32) t3Error = 1;
                    else t3Error = 0;

                    t3Len = (buf[t1Len+10] & 0x0f) * 16 + (buf[t1Len+11] & 0x0f);
                    if (!inBounds(buf, t1Len+12, t3Len)) return false;
                    for (i = 0; i < t3Len; i++)
                    {t3[i] = buf[i+t1Len+12];}
                }
                else{
                    if (!inBounds(buf, t1Len+t2Len+14, 4)) return false;
                    if (buf[t1Len+t2Len+14] != 51) return false;
                    if (buf[t1Len+t2Len+15] != 32) t3Error = 1;
                    else t3Error = 0;

                    t3Len = (buf[t1Len+t2Len+16] & 0x0f) * 16 + (buf[t1Len+t2Len+17] & 0x0f);
                    if (!inBounds(buf, t1Len+t2Len+18, t3Len)) return false;
                    for (i = 0; i < t3Len; i++)
                    {t3[i] = buf[i+t1Len+t2Len+18];}
                }
            }

            // With JIS II and track 2 present, a failed track 3 or one identical to track 2 leaves
            // track 2 as the t4 result; a differing clean track 3 is kept and control falls
            // through to the final return.
            if (cardType == "_JISII" && (m_iCheck1 & 2) != 0){
                if(t3Error != 0) {
                    t1Len = 0;
                    t1Error = 0;
                    t3Len = 0;
                    t3Error = 0;
                    t4Error = t2Error;
                    t4Len = t2Len;
                    for (i = 0; i < t4Len; i++)
                    {t4[i] = t2[i];}
                    return true;
                } else {
                    boolean equal = false;
                    if(t3Len == t2Len) {
                        equal = true;
                        for (i = 0; i < t3Len; i++) {
                            if (t3[i] != t2[i]) {
                                equal = false;
                                break;
                            }
                        }
                    }
                    if (equal){
                        t3Len = 0;
                        t4Error = t2Error;
                        t4Len = t2Len;
                        for (i = 0; i < t4Len; i++)
                        {t4[i] = t2[i];}
                        return true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads reports with an 8-byte header: buf[3] card type, buf[4] status bits 0-2 whose absence
     * marks errors, and buf[5..7] track lengths. Clear tracks 1-3 follow back to back from offset
     * 8; for certain type codes an encrypted block, an optional hash and 10 bytes of additional
     * security info come after them.
     */
    public  boolean parseDataOriginal(int len, byte[] buf, int encryptionType) {
        if (!inBounds(buf, 0, 8)) return false;
        byte m_iCheck = buf[4];

        if ((m_iCheck & 0x01) == 0) { t1Error = 1; }
        if ((m_iCheck & 0x02) == 0) { t2Error = 1; }
        if ((m_iCheck & 0x04) == 0) { t3Error = 1; }

        byte byTemp = buf[3];
        switch (byTemp) {
            case 0:  cardType = "_ISO/ABA"; break;
            case 5:  cardType =  "_JISII"; break;
            case 6: cardType =  "_JISI"; break;
            case -1: cardType = "AAMVA"; break;
            default: cardType =  "";
        }

        int i = 0;
        // Lengths are signed bytes here, so a value of 0x80 or above reads as negative and is
        // rejected below; lengths 37, 40 and 0 need at least 85 bytes.
        t1Len = buf[5];
        t2Len = buf[6];
        t3Len = buf[7];
        if (t1Len < 0 || t2Len < 0 || t3Len < 0 || !inBounds(buf, 8, t1Len + t2Len + t3Len))
            return false;

        if (t1Len > 0) {
            for (i = 0; i < t1Len; i++)
            {t1[i] = buf[i+8];}
        }
        if (t2Len > 0) {
            for (i = 0; i < t2Len; i++)
            {t2[i] = buf[i+8+t1Len];}
        }
        if (t3Len > 0) {
            for (i = 0; i < t3Len; i++)
            {t3[i] = buf[i+8+t1Len+t2Len];}
        }

        // For JIS II, a lone nonzero track is copied into t4 and parsing stops before any
        // encrypted data; with two or more tracks the code continues.
        if (cardType == "_JISII"){
            if(t1Len != 0 && t2Len == 0 && t3Len == 0) {
                t4Error = t1Error;
                t4Len = t1Len;
                for (i = 0; i < t4Len; i++)
                {t4[i] = t1[i];}
                return true;
            }else if(t2Len != 0 && t1Len == 0 && t3Len == 0) {
                t4Error = t2Error;
                t4Len = t2Len;
                for (i = 0; i < t4Len; i++)
                {t4[i] = t2[i];}
                return true;
            } else if(t3Len != 0 && t1Len == 0 && t2Len == 0) {
                t4Error = t3Error;
                t4Len = t3Len;
                for (i = 0; i < t4Len; i++)
                {t4[i] = t3[i];}
                return true;
            }
        }

        // Only type bytes 0, 4, -128 and -124 carry the encrypted section; the others, including
        // the JIS codes and -1 here, end after the clear tracks.
        if (!(byTemp == 0 || byTemp == 4 || byTemp == -128 || byTemp == -124))
            return true;
        // Running offset, first pointing just past the clear data.
        int m_iLen = 8 + t1Len + t2Len + t3Len;

        // Tracks 1 and 2 are encrypted as one block whose length is their sum rounded up: 40 stays
        // 40 for 3DEA and becomes 48 for AES, and 57 becomes 64 for both. Track 3 is not included,
        // and an unrecognised encryptionType leaves m_iEL at 0.
        int m_it1t2Len = t1Len + t2Len;
        int m_iEL = 0;

        // encrypted block padded to 8 bytes (type 2) or 16 bytes (type 3)
        if (encryptionType == MSR_DE_3DEA_DUKPT) {
            if (m_it1t2Len % 8 == 0) {
                m_iEL = m_it1t2Len;
            }
            else {
                m_iEL = 8 * (m_it1t2Len / 8 + 1);
            }
        } else if (encryptionType == MSR_DE_AES_DUKPT) {
            if (m_it1t2Len % 16 == 0) {
                m_iEL = m_it1t2Len;
            }
            else {
                m_iEL = 16 * (m_it1t2Len / 16 + 1);
            }
        }
        if (!inBounds(buf, m_iLen, m_iEL))
            return false;
        for (i = 0; i < m_iEL; i++)
        {t1e[i] = buf[m_iLen+i];}
        t1eLen = m_iEL;
        m_iLen += m_iEL;

        int m_iHash1 = 0;
        int m_iHash2 = 0;

        // At most one 20-byte hash is skipped: the one for track 1 if present, otherwise the one
        // for track 2, and none when both are empty. Its bytes are not stored.
        if (t1Len > 0)
            m_iHash1 = 20;
        else {
            m_iHash1 = 0;
            if (t2Len > 0)
                m_iHash2 = 20;
            else
                m_iHash2 = 0;
        }
        m_iLen += m_iHash1 + m_iHash2;

        // The 10 bytes after the hash become additionalSecurityInfo; clear lengths 37+40+0 with an
        // AES block of 80 put them at 8+77+80+20 = 185.
        if (!inBounds(buf, m_iLen, 10))
            return false;
        for (i = 0; i < 10; i++)
        {additionalSecurityInfo[i] = buf[m_iLen+i];}
        addInfoLen = 10;
        return true;
    }

    /**
     * Reads reports with a 10-byte header: buf[3] card type, buf[4] status bits, buf[5..7]
     * unsigned lengths, and buf[8] clear-track flags (bits 0-2) plus a serial flag (bit 7). buf[9]
     * holds encrypted-track flags (bits 0-2), hash flags (bits 3-5), a session-ID flag (bit 6) and
     * an additional-info flag (bit 7). Sections follow from offset 10 in this order: clear tracks,
     * encrypted tracks, session ID, hashes, serial number, additional info.
     */
    public boolean parseDataEnhanced(int len, byte[] buf, int encryptionType){
        if (!inBounds(buf, 0, 10)) return false;
        byte m_iCheck = buf[4];
        byte m_iCheck1 = buf[8];
        byte m_iCheck2 = buf[9];

        // Fails only when neither a clear nor an encrypted track is flagged.
        if ((m_iCheck1 & 0x07) == 0 && (m_iCheck2 & 0x07) == 0){
            return false;
        }

        if ((m_iCheck & 0x01) == 0) { t1Error = 1; }
        if ((m_iCheck & 0x02) == 0) { t2Error = 1; }
        if ((m_iCheck & 0x04) == 0) { t3Error = 1; }

        byte byTemp = buf[3];
        switch (byTemp) {
            case -128:  cardType = "_ISO/ABA"; break;
            case -127: cardType =  "AAMVA"; break;
            case -123: cardType =   "_JISII"; break;
            case -122: cardType =  "_JISI"; break;
            default: cardType =  "";
        }

        int i = 0;
        // Raw lengths are masked to 0..255; they size the clear tracks flagged in buf[8] and the
        // encrypted tracks flagged in buf[9].
        int m_it1Len = buf[5] & 0xff;
        int m_it2Len = buf[6] & 0xff;
        int m_it3Len = buf[7] & 0xff;

        // Clear lengths are taken only for flagged tracks; an unflagged track keeps its previous
        // value until the reset further below.
        if ((m_iCheck1 & 0x01) != 0) {
            t1Len = m_it1Len;
        }
        if ((m_iCheck1 & 0x02) != 0) {
            t2Len = m_it2Len;
        }
        if ((m_iCheck1 & 0x04) != 0) {
            t3Len = m_it3Len;
        }
        // Clear tracks of 37 and 40 need 87 bytes, so their data runs from offset 10 to 96.
        if (!inBounds(buf, 10, t1Len + t2Len + t3Len)) {
            return false;
        }

        if (t1Len != 0) {
            for (i = 0; i < t1Len; i++)
            {t1[i] = buf[i+10];}
        }
        if (t2Len != 0) {
            for (i = 0; i < t2Len; i++)
            {t2[i] = buf[i+10+t1Len];}
        }
        if (t3Len != 0) {
            for (i = 0; i < t3Len; i++)
            {t3[i] = buf[i+10+t1Len+t2Len];}
        }

        // Same JIS II reduction as in parseDataClear on the clear tracks: track 2 alone, or track
        // 2 with a failed or identical track 1 or 3, is copied into t4 and the duplicate dropped.
        // Unlike the other parses it does not return here.
        if (cardType == "_JISII" && t2Len != 0){
            if(t1Len == 0 && t3Len == 0) {
                t4Error = t2Error;
                t4Len = t2Len;
                for (i = 0; i < t4Len; i++)
                {t4[i] = t2[i];}
            }
            if(t1Len != 0) {
                if(t1Error != 0) {
                    t1Len = 0;
                    t1Error = 0;
                    t3Len = 0;
                    t3Error = 0;
                    t4Error = t2Error;
                    t4Len = t2Len;
                    for (i = 0; i < t4Len; i++)
                    {t4[i] = t2[i];}
                } else {
                    boolean equals = false;
                    if(t1Len == t2Len) {
                        equals = true;
                        for (i = 0; i < t1Len; i++) {
                            if (t1[i] != t2[i]) {
                                equals = false;
                                break;
                            }
                        }
                    }
                    if (equals) {
                        t1Len = 0;
                        t4Error = t2Error;
                        t4Len = t2Len;
                        for (i = 0; i < t4Len; i++)
                        {t4[i] = t2[i];}
                    }
                }
            }
            if(t3Len != 0) {
                if(t3Error != 0) {
                    t1Len = 0;
                    t1Error = 0;
                    t3Len = 0;
                    t3Error = 0;
                    t4Error = t2Error;
                    t4Len = t2Len;
                    for (i = 0; i < t4Len; i++)
                    {t4[i] = t2[i];}
                } else {
                    boolean equal = false;
                    if(t3Len == t2Len) {
                        equal = true;
                        for (i = 0; i < t3Len; i++) {
                            if (t3[i] != t2[i]) {
                                equal = false;
                                break;
                            }
                        }
                    }
                    if (equal) {
                        t3Len = 0;
                        t4Error = t2Error;
                        t4Len = t2Len;
                        for (i = 0; i < t4Len; i++)
                        {t4[i] = t2[i];}
                    }
                }
            }
        }

        // The two conditions nest, so this returns only when the type is outside 0, 4, -128 and
        // -124 and no encrypted track is flagged; any encrypted flag continues to the encrypted
        // section.
        if (!(byTemp == 0 || byTemp == 4 || byTemp == -128 || byTemp == -124))
            if ((m_iCheck2 & 0x07) == 0){
                return true;
            }

        // Zeroes lengths of tracks not flagged as clear so that the offset below counts only
        // flagged clear tracks.
        if ((m_iCheck1 & 0x01) == 0) { t1Len = 0; }
        if ((m_iCheck1 & 0x02) == 0) { t2Len = 0;}
        if ((m_iCheck1 & 0x04) == 0) { t3Len = 0; }

        int m_iLen = 10 + t1Len + t2Len + t3Len;

        // encrypted track lengths padded to 8 bytes (type 2) or 16 bytes (type 3)
        if (encryptionType == MSR_DE_3DEA_DUKPT)
        {
            // Each flagged encrypted track is sized from its raw length rounded up, so 37 becomes
            // 40 for 3DEA and 48 for AES. Unflagged tracks keep their previous eLen, which is zero
            // on a fresh instance.
            if (1 == (m_iCheck2 & 0x01))
            {
                if (m_it1Len % 8 == 0)
                {
                    t1eLen = m_it1Len;
                }
                else
                {
                    t1eLen = 8 * (m_it1Len / 8 + 1);
                }
            }
            if (2 == (m_iCheck2 & 0x02))
            {
                if (m_it2Len % 8 == 0)
                {
                    t2eLen = m_it2Len;
                }
                else
                {
                    t2eLen = 8 * (m_it2Len / 8 + 1);
                }
            }
            if (4 == (m_iCheck2 & 0x04))
            {
                if (m_it3Len % 8 == 0)
                {
                    t3eLen = m_it3Len;
                }
                else
                {
                    t3eLen = 8 * (m_it3Len / 8 + 1);
                }
            }
        }
        else if (encryptionType == MSR_DE_AES_DUKPT)
        {
            if (1 == (m_iCheck2 & 0x01))
            {
                if (m_it1Len % 16 == 0)
                {
                    t1eLen = m_it1Len;
                }
                else
                {
                    t1eLen = 16 * (m_it1Len / 16 + 1);
                }
            }
            if (2 == (m_iCheck2 & 0x02))
            {
                if (m_it2Len % 16 == 0)
                {
                    t2eLen = m_it2Len;
                }
                else
                {
                    t2eLen = 16 * (m_it2Len / 16 + 1);
                }
            }
            if (4 == (m_iCheck2 & 0x04))
            {
                if (m_it3Len % 16 == 0)
                {
                    t3eLen = m_it3Len;
                }
                else
                {
                    t3eLen = 16 * (m_it3Len / 16 + 1);
                }
            }
        }

        // Encrypted tracks are stored back to back in t1e, t2e, t3e order, right after the clear
        // data.
        if (!inBounds(buf, m_iLen, t1eLen + t2eLen + t3eLen))
            return false;
        for (i = 0; i < t1eLen; i++)
        {t1e[i] = buf[m_iLen+i];}
        for (i = 0; i < t2eLen; i++)
        {t2e[i] = buf[m_iLen+t1eLen+i];}
        for (i = 0; i < t3eLen; i++)
        {t3e[i] = buf[m_iLen+t1eLen+t2eLen+i];}

        // Repeats the JIS II reduction on the encrypted tracks, comparing ciphertext bytes and
        // using the clear-track error flags; the result goes to t4e and t4eLen.
        if (cardType == "_JISII" && t2eLen != 0){
            if(t1eLen == 0 && t3eLen == 0) {
                t4Error = t2Error;
                t4eLen = t2eLen;
                for (i = 0; i < t4eLen; i++)
                {t4e[i] = t2e[i];}
            }
            if(t1eLen != 0) {
                if(t1Error != 0) {
                    t1eLen = 0;
                    t1Error = 0;
                    t3eLen = 0;
                    t3Error = 0;
                    t4Error = t2Error;
                    t4eLen = t2eLen;
                    for (i = 0; i < t4eLen; i++)
                    {t4e[i] = t2e[i];}
                } else {
                    boolean equals1 = false;
                    if(t1eLen == t2eLen) {
                        equals1 = true;
                        for (i = 0; i < t1eLen; i++) {
                            if (t1e[i] != t2e[i]) {
                                equals1 = false;
                                break;
                            }
                        }
                    }
                    if (equals1) {
                        t1eLen = 0;
                        t4Error = t2Error;
                        t4eLen = t2eLen;
                        for (i = 0; i < t4eLen; i++)
                        {t4e[i] = t2e[i];}
                    }
                }
            }
            if(t3eLen != 0) {
                if(t3Error != 0) {
                    t1eLen = 0;
                    t1Error = 0;
                    t3eLen = 0;
                    t3Error = 0;
                    t4Error = t2Error;
                    t4eLen = t2eLen;
                    for (i = 0; i < t4eLen; i++)
                    {t4e[i] = t2e[i];}
                } else {
                    boolean equal1 = false;
                    if(t3eLen == t2eLen) {
                        equal1 = true;
                        for (i = 0; i < t3eLen; i++) {
                            if (t3e[i] != t2e[i]) {
                                equal1 = false;
                                break;
                            }
                        }
                    }
                    if (equal1) {
                        t3eLen = 0;
                        t4Error = t2Error;
                        t4eLen = t2eLen;
                        for (i = 0; i < t4eLen; i++)
                        {t4e[i] = t2e[i];}
                    }
                }
            }
        }

        // Advances past the encrypted data using the lengths as left by the step above; the
        // optional trailing fields then follow in a fixed order.
        m_iLen += t1eLen + t2eLen + t3eLen;

        // The session ID size follows the block size: 8 bytes for 3DEA, 16 for AES and 0 for any
        // other type.
        if (64 == (m_iCheck2 & 0x40))
        {
            int m_iSessionID = 0;

            if (encryptionType == MSR_DE_3DEA_DUKPT)
                m_iSessionID = 8;
            else if (encryptionType == MSR_DE_AES_DUKPT)
                m_iSessionID = 16;

            m_iLen += m_iSessionID;
        }

        int m_iHash1 = 0;
        int m_iHash2 = 0;
        int m_iHash3 = 0;

        // Each of bits 3-5 adds one 20-byte hash; the hash bytes are skipped, not stored.
        if (8 == (m_iCheck2 & 0x08))
            m_iHash1 = 20;
        if (16 == (m_iCheck2 & 0x10))
            m_iHash2 = 20;
        if (32 == (m_iCheck2 & 0x20))
            m_iHash3 = 20;

        m_iLen += m_iHash1 + m_iHash2 + m_iHash3;

        // The 10-byte serial number is skipped when flagged in buf[8] or when the caller set
        // hasSN.
        if (128 == (m_iCheck1 & 0x80) || hasSN)
        {
            int m_iSerialNumber = 10;
            m_iLen += m_iSerialNumber;
        }

        // Additional info is read only when bit 7 of buf[9] is set; otherwise the method succeeds
        // with addInfoLen unchanged. Clear length 37, an AES track of 48, a session ID, one hash
        // and a serial number put it at 10+37+48+16+20+10 = 141.
        if (128 == (m_iCheck2 & 0x80))
        {
            if (!inBounds(buf, m_iLen, 10))
                return false;
            for (i = 0; i < 10; i++)
            {additionalSecurityInfo[i] = buf[m_iLen+i];}
        }
        else{
            return true;
        }
        addInfoLen = 10;
        return true;
    }

}
