/*
 * Maps the game's language setting, stored as an int index, to a display label and a Locale.
 * getLanguage turns an index back into a constant, and getLocale resolves that constant to a
 * Locale. SYSTEM is the single entry that defers to the default locale.
 */
package com.wellevex.nosdk.bean;

import java.util.Locale;

public enum GameLanguage {

    /**
     * SYSTEM carries a null locale, which getLocale replaces with Locale.getDefault() at call
     * time, so it follows the current default locale.
     */
    SYSTEM(0, "跟随系统", null),
    ZH_CN(1, "简体中文", Locale.CHINA),
    ZH_HK(2, "中国香港", new Locale("zh", "HK")),
    EN(3, "英语", Locale.ENGLISH),
    DUTCH(4, "荷兰语", new Locale("nl")),
    FRENCH(5, "法语", Locale.FRENCH),
    GERMAN(6, "德语", Locale.GERMAN),
    ITALIAN(7, "意大利语", Locale.ITALIAN),
    JAPANESE(8, "日语", Locale.JAPANESE),
    PORTUGUESE(9, "葡萄牙语", new Locale("pt")),
    RUSSIAN(10, "俄语", new Locale("ru")),
    SPANISH(11, "西班牙语", new Locale("es"));

    private String lang;
    private int index;
    private Locale locale;

    GameLanguage(int index, String lang, Locale locale) {
        this.index = index;
        this.lang = lang;
        this.locale = locale;
    }

    public static Locale getLocale(GameLanguage language) {
        if (language.locale != null) {
            return language.locale;
        }
        return Locale.getDefault();
    }

    /**
     * Each index equals the constant's first constructor argument. Any index outside 0 to 11, such
     * as -1 or 12, falls back to SYSTEM.
     */
    public static GameLanguage getLanguage(int index) {
        switch (index) {
            case 0:
                return SYSTEM;
            case 1:
                return ZH_CN;
            case 2:
                return ZH_HK;
            case 3:
                return EN;
            case 4:
                return DUTCH;
            case 5:
                return FRENCH;
            case 6:
                return GERMAN;
            case 7:
                return ITALIAN;
            case 8:
                return JAPANESE;
            case 9:
                return PORTUGUESE;
            case 10:
                return RUSSIAN;
            case 11:
                return SPANISH;
            default:
                return SYSTEM;
        }
    }

    public String getLang() {
        return lang;
    }

    public int getIndex() {
        return index;
    }
}
