/*
 * Checks that matchLocale maps the microedition.locale system property to an index in
 * LocaleCodes.localeCodes, or to -1. The @After step clears the property so later tests run with
 * no locale set.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class LocaleMatcherTest
{
    @After
    public void clearLocale()
    {
        System.clearProperty("microedition.locale");
    }

    @Test
    public void findsTheLanguageOfTheDeviceLocale()
    {
        System.setProperty("microedition.locale", "fr-FR");
        assertEquals(1, LocaleMatcher.matchLocale(LocaleCodes.localeCodes));
        System.setProperty("microedition.locale", "sp");
        assertEquals("the paired code SP stands for ES", 4, LocaleMatcher.matchLocale(LocaleCodes.localeCodes));
        System.setProperty("microedition.locale", "ja-JP");
        // An unknown language and an absent property both give -1.
        assertEquals(-1, LocaleMatcher.matchLocale(LocaleCodes.localeCodes));
        System.clearProperty("microedition.locale");
        assertEquals(-1, LocaleMatcher.matchLocale(LocaleCodes.localeCodes));
    }
}
