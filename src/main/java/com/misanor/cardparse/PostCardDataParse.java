package com.misanor.cardparse;

/**
 * Parses the bank-card fields of ISO track 1 (format B) and track 2, as MSRService hands them
 * on: with the start and end sentinels, or with the sentinels and check character gone.
 */
public class PostCardDataParse
{
    public String accountNumber;
    public String expirationDate;
    public String firstName;
    public String middleInitial;
    public String surname;
    public String suffix;
    public String title;
    public String serviceCode;
    public String track1DiscretionaryData;
    public String track2DiscretionaryData;

    // B<account number>^<name>^<YYMM><service code><discretionary data>
    public boolean parseTrack1(byte[] track)
    {
        String s = stripSentinels(track, '%');
        if (!s.startsWith("B")) return false;
        int sep1 = s.indexOf('^');
        int sep2 = (sep1 < 0) ? -1 : s.indexOf('^', sep1 + 1);
        if (sep2 < 0 || s.length() - sep2 - 1 < 7) return false;

        accountNumber = s.substring(1, sep1);
        track1DiscretionaryData = parseExpirationAndServiceCode(s, sep2 + 1);

        // Surname[ Suffix]/FirstName[ MiddleName][.Title]
        String name = s.substring(sep1 + 1, sep2).trim();
        int slash = name.indexOf('/');
        String last = (slash < 0) ? name : name.substring(0, slash).trim();
        String first = (slash < 0) ? "" : name.substring(slash + 1).trim();

        int sp = last.indexOf(' ');
        surname = (sp < 0) ? last : last.substring(0, sp);
        suffix = (sp < 0) ? "" : last.substring(sp + 1).trim();

        int dot = first.indexOf('.');
        title = (dot < 0) ? "" : first.substring(dot + 1).trim();
        first = (dot < 0) ? first : first.substring(0, dot).trim();

        sp = first.indexOf(' ');
        firstName = (sp < 0) ? first : first.substring(0, sp);
        String middle = (sp < 0) ? "" : first.substring(sp + 1).trim();
        middleInitial = middle.isEmpty() ? "" : middle.substring(0, 1);
        return true;
    }

    // <account number>=<YYMM><service code><discretionary data>
    public boolean parseTrack2(byte[] track)
    {
        String s = stripSentinels(track, ';');
        int sep = s.indexOf('=');
        if (sep < 0 || s.length() - sep - 1 < 7) return false;

        accountNumber = s.substring(0, sep);
        track2DiscretionaryData = parseExpirationAndServiceCode(s, sep + 1);
        return true;
    }

    // Sets the expiration date and service code found at off; returns the discretionary data.
    private String parseExpirationAndServiceCode(String s, int off)
    {
        expirationDate = s.substring(off, off + 4);
        serviceCode = s.substring(off + 4, off + 7);
        return s.substring(off + 7);
    }

    private static String stripSentinels(byte[] track, char startSentinel)
    {
        String s = new String(track);
        if (s.length() > 0 && s.charAt(0) == startSentinel) s = s.substring(1);
        if (s.endsWith("?")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
