public final class LocaleMatcher
{
    // Looks for a string contained within microedition.locale.
    // For some codes a paired alternate code is tried as well.
    // Returns the index of the first matching code, or -1.
    public
    static int matchLocale(String[] codes)
    {
    	int matchingLocaleIndex = -1;
        String localeName;
        if((localeName = System.getProperty("microedition.locale")) == null)
        {
            return -1;
        }
        // Matching is by substring, so an upper-case code found anywhere counts, for example "EN"
        // in "EN-US". The first code in the array that matches wins.
        localeName = localeName.toUpperCase();
        int i = 0;
        for (i = 0; i < codes.length; i++)
        {
            if (localeName.indexOf(codes[i]) != -1)
            {
                matchingLocaleIndex = i;
                break;
            }
            String prefColloquialCode = codes[i].toUpperCase();
            // Only the paired codes get a second try. Any other code moves straight on to the next
            // entry.
            if ((prefColloquialCode = (prefColloquialCode.equals("BR") ? "PT" : (prefColloquialCode.equals("PT") ? "BR" : (prefColloquialCode.equals("SP") ? "ES" : (prefColloquialCode.equals("ES") ? "SP" : (prefColloquialCode.equals("VI") ? "VS" : (prefColloquialCode.equals("VS") ? "VI" : (prefColloquialCode.equals("ZH") ? "ZT" : (prefColloquialCode.equals("ZT") ? "ZH" : "")))))))))
                    .equals(""))
                continue;
            if (localeName.indexOf(prefColloquialCode) != -1)
            {
                matchingLocaleIndex = i;
                break;
            }
        }
        return matchingLocaleIndex;
    }

}
