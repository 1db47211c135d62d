/*
 * Checks these helpers directly on sample input, without an sdk instance or a login.
 */
package com.wellevex.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannedString;

import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.bean.Language;
import com.wellevex.platform.bean.ResponseBean;
import com.wellevex.platform.selector.CjkInputFilter;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

/** Rules the platform's jobs rest on: input filters, reply and age bracket parsing, language mapping. */
@RunWith(RobolectricTestRunner.class)
public class PlatformRulesTest {

    /**
     * Feeds the typed text as one insertion into an empty field at position 0, the way an
     * InputFilter is called while typing.
     */
    private static CharSequence filter(CjkInputFilter f, String typed) {
        return f.filter(typed, 0, typed.length(), new SpannedString(""), 0, 0);
    }

    @Test
    public void inputFilters() {
        CjkInputFilter password = new CjkInputFilter(true);
        CjkInputFilter account = new CjkInputFilter();
        // The password filter rejects the whole insertion when it holds CJK characters or curly
        // quotes, returning empty rather than dropping only those characters.
        assertEquals("", filter(password, "密码abc"));
        assertEquals("", filter(password, "ab\u201ccd\u201d"));
        assertEquals("abc123", filter(password, "abc123").toString());
        // The account filter drops a lone space but keeps spaces between text, and it lets CJK
        // characters and @ through.
        assertEquals("", filter(account, " "));
        assertEquals("a b", filter(account, "a b").toString());
        assertEquals("李@example.com", filter(account, "李@example.com").toString());
    }

    @Test
    public void repliesAndAgeBrackets() throws Exception {
        // Text that is not JSON and a status of "201" both give a reply that is not a success,
        // rather than an exception.
        assertFalse(ResponseBean.format("not json").isSuccess());
        assertFalse(ResponseBean.format("{\"status\":\"201\"}").isSuccess());
        // An array in data is not taken as the data object, so getData returns null.
        assertNull(ResponseBean.format("{\"status\":200,\"data\":[]}").getData());

        // One of the four entries is dropped, leaving three. The last kept entry, with type 2, is
        // the only adult.
        List<AgeInfo> ages = AgeInfo.formatList(new JSONArray("[{\"id\":1,\"age\":\"Under 16\",\"type\":1},7,{\"age\":\"?\"},{\"id\":2,\"age\":\"16+\",\"type\":2}]"));
        assertEquals(3, ages.size());
        assertFalse(ages.get(0).isAdult());
        assertFalse(ages.get(1).isAdult());
        assertTrue(ages.get(2).isAdult());
        // Serializing with toJson and parsing with format keeps the id, the age label and the
        // adult flag.
        AgeInfo back = AgeInfo.format(ages.get(2).toJson());
        assertEquals(2, back.getId());
        assertEquals("16+", back.getAge());
        assertTrue(back.isAdult());
        // Broken JSON gives null rather than throwing.
        assertNull(AgeInfo.format("{broken"));
    }

    @Test
    public void languageOfAGameLocale() {
        assertEquals(Language.FRENCH, Language.getLanguage(Locale.FRANCE));
        assertEquals(Language.ZH_HK, Language.getLanguage(new Locale("zh", "HK")));
        // A locale with no mapping falls back to SYSTEM, and SYSTEM maps back to the default
        // locale.
        assertEquals(Language.SYSTEM, Language.getLanguage(new Locale("pt", "BR")));
        assertEquals(Locale.getDefault(), Language.getLocale(Language.SYSTEM));
    }

    @Test
    public void languageOfALocaleBuiltAtRunTime() {
        // These locales are built at run time rather than taken from Locale constants, so the
        // mapping must match them by value.
        assertEquals(Language.ZH_CN, Language.getLanguage(new Locale("zh", "CN")));
        assertEquals(Language.EN, Language.getLanguage(Locale.forLanguageTag("en")));
        assertEquals(Language.FRENCH, Language.getLanguage(new Locale("fr", "FR")));
        assertEquals(Language.GERMAN, Language.getLanguage(new Locale("de")));
        assertEquals(Language.JAPANESE, Language.getLanguage(new Locale("ja", "JP")));
    }
}
