/*
 * Input filter that always rejects an inserted single space. When blocking is on, it also rejects
 * any inserted text holding a character from the CJK, punctuation or full-width blocks listed in
 * isCjkChar.
 */
package com.wellevex.platform.selector;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter base on Chinese/Japanese/Korean charset.
 */
public class CjkInputFilter implements InputFilter {

    private boolean blockCjk;

    public CjkInputFilter() {
        super();
    }

    /**
     * The no-argument constructor leaves blocking off, so only the single-space rule applies.
     */
    public CjkInputFilter(boolean blockCjk) {
        super();
        this.blockCjk = blockCjk;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if(source.equals(" ")) {
            return "";
        }
        String s = source.toString();
        if(blockCjk) {
            // Rejects the whole insertion, not just the matching characters: pasting "ab中" with
            // blocking on inserts nothing.
            if(containsCjk(s)) {
                return "";
            }
        }
        return source;
    }


    /**
     * Tests one UTF-16 unit, so ideographs stored as surrogate pairs match no block; General
     * Punctuation also catches marks such as the em dash.
     */
    public boolean isCjkChar(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    public boolean containsCjk(String s) {
        boolean containsCjk = false;
        char[] chars = s.toCharArray();

        for(int i = 0; i < s.length(); i++) {
            if(isCjkChar(chars[i])) {
                containsCjk = true;
                break;
            }
        }

        return containsCjk;
    }

}
