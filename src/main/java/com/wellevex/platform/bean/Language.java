/*
 * Lists the selectable app languages, each with a numeric code, a display name and a Locale, and
 * maps between language and Locale in both directions. getLocale turns SYSTEM, whose locale is
 * null, into the device default. getLanguage runs a fixed chain of checks, returns the first match
 * and falls back to SYSTEM. Some checks use Locale.equals and others compare toString forms
 * through isSameLocale; both need language and country to match exactly.
 */
package com.wellevex.platform.bean;

import android.text.TextUtils;

import java.util.Locale;

public enum Language {
    SYSTEM(0, "跟随系统", null),
    ZH_CN(1, "简体中文", Locale.CHINA),
    ZH_HK(2, "中国香港", new Locale("zh", "HK")),
    EN(3, "英语", Locale.ENGLISH),
    DUTCH(4, "荷兰语", new Locale("nl")),
    FRENCH(5, "法语", Locale.FRANCE),
    GERMAN(6, "德语", Locale.GERMAN),
    ITALIAN(7, "意大利语", Locale.ITALIAN),
    JAPANESE(8, "日语", Locale.JAPANESE),
    PORTUGUESE(9, "葡萄牙语", new Locale("pt")),
    RUSSIAN(10, "俄语", new Locale("ru")),
    SPANISH(11, "西班牙语", new Locale("es"));
    private int code;
    private String lang;
    private Locale locale;

    Language(int code, String lang, Locale locale) {
        this.code = code;
        this.lang = lang;
        this.locale = locale;
    }

    public static Locale getLocale(Language language) {
        // A null language argument throws here, because its field is read before the null check on
        // the locale.
        return language.locale != null ? language.locale : Locale.getDefault();
    }

    public static Language getLanguage(Locale locale) {
        // Locale.CHINESE is plain "zh", so zh_TW matches neither this branch nor the zh_HK one and
        // ends up as SYSTEM.
        if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale) || Locale.SIMPLIFIED_CHINESE.equals(locale)) {
            return ZH_CN;
        } else if (isSameLocale(locale, new Locale("zh", "HK"))) {
            return ZH_HK;
        } else if (Locale.ENGLISH.equals(locale)) {
            return EN;
        } else if (isSameLocale(locale, new Locale("nl"))) {
            return DUTCH;
        } else if (Locale.FRANCE.equals(locale) || Locale.FRENCH.equals(locale)) {
            return FRENCH;
        } else if (Locale.GERMAN.equals(locale) || Locale.GERMANY.equals(locale)) {
            return GERMAN;
        } else if (Locale.ITALIAN.equals(locale)) {
            return ITALIAN;
        } else if (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
            return JAPANESE;
        } else if (isSameLocale(locale, new Locale("pt"))) {
            return PORTUGUESE;
        } else if (isSameLocale(locale, new Locale("ru"))) {
            return RUSSIAN;
        } else if (isSameLocale(locale, new Locale("es"))) {
            return SPANISH;
        }
        return SYSTEM;
    }

    private static boolean isSameLocale(Locale locale1, Locale locale2) {
        // toString includes the country and variant, so "nl_BE" differs from "nl" and is not
        // treated as DUTCH.
        return TextUtils.equals(locale1.toString(), locale2.toString());
    }

    public String getLang() {
        return lang;
    }
}
