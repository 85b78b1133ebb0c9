package com.raldavo.serformance.tools;

import java.util.Locale;

/**
 * The user's locale as the terminal and its web pages need it, and the languages of the news
 * categories.
 */
public class LocaleUtils {
    /**
     * News category n is the news written in NEWS_LOCALES[n]; category 9 is all news.
     */
    private static final Locale[] NEWS_LOCALES = {
            Locale.ENGLISH, new Locale("ru"), Locale.CHINESE, new Locale("es"), new Locale("pt"),
            Locale.JAPANESE, Locale.GERMAN, Locale.FRENCH, Locale.ITALIAN
    };
    private static final int ALL_NEWS = 9;

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * The language a news category is written in; the user's locale for all news and unknown
     * categories.
     */
    public static Locale getLocale(int newsCategory) {
        if (newsCategory >= 0 && newsCategory < NEWS_LOCALES.length)
            return NEWS_LOCALES[newsCategory];
        return getLocale();
    }

    /**
     * The ISO 639-2 language code, e.g. "eng"; throws MissingResourceException for a language
     * that has none.
     */
    public static String toLocaleKey(Locale locale) {
        return locale.getISO3Language();
    }

    /**
     * The news category of a language key from toLocaleKey, or 9 (all news) for a language no
     * category has.
     */
    public static int toCategory(String localeKey) {
        for (int i = 0; i < NEWS_LOCALES.length; i++)
            if (NEWS_LOCALES[i].getISO3Language().equals(localeKey))
                return i;
        return ALL_NEWS;
    }

    /**
     * The language part of a web address, e.g. "en" in https://host/en/users/...
     */
    public static String formatLocale(Locale locale) {
        return locale == null || locale.getLanguage().isEmpty() ? "en" : locale.getLanguage();
    }

    /**
     * The user's ISO 3166 country code, e.g. "DE"; empty when the locale names no country.
     */
    public static String getCountryCode() {
        return getLocale().getCountry();
    }

    /**
     * True when country is the English name of a country, e.g. "Germany".
     */
    public static boolean isValid(String country) {
        if (country == null || country.isEmpty())
            return false;
        for (String code : Locale.getISOCountries())
            if (country.equalsIgnoreCase(new Locale("", code).getDisplayCountry(Locale.ENGLISH)))
                return true;
        return false;
    }

    /**
     * The charset the terminal's strings are sent in (MQString's, chosen from the user's
     * language), e.g. "windows-1252".
     */
    public static String getCodepage() {
        return MQString.charset.name();
    }
}
