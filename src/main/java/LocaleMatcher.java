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
        for (int i = 0; i < codes.length; i++)
        {
            if (localeName.indexOf(codes[i]) != -1)
            {
                matchingLocaleIndex = i;
                break;
            }
            String pairedCode = codes[i].toUpperCase();
            // Only the paired codes get a second try. Any other code moves straight on to the next
            // entry.
            if ((pairedCode = (pairedCode.equals("BR") ? "PT" : (pairedCode.equals("PT") ? "BR" : (pairedCode.equals("SP") ? "ES" : (pairedCode.equals("ES") ? "SP" : (pairedCode.equals("VI") ? "VS" : (pairedCode.equals("VS") ? "VI" : (pairedCode.equals("ZH") ? "ZT" : (pairedCode.equals("ZT") ? "ZH" : "")))))))))
                    .equals(""))
                continue;
            if (localeName.indexOf(pairedCode) != -1)
            {
                matchingLocaleIndex = i;
                break;
            }
        }
        return matchingLocaleIndex;
    }

}
