package com.welneria.framework.localization;

import java.util.Locale;

/**
 * The user interface languages. The key is what {@link LocaleSettings} stores; {@link #reload(boolean)}
 * makes a language the default locale, which the message bundles read when they first load
 * (so a change shows after a restart). AUTO_DETECT follows the system locale found at start-up.
 */
public enum LocaleKey {
    AUTO_DETECT("auto", null),
    ENGLISH("en", Locale.ENGLISH),
    SIMPLIFIED_CHINESE("zh_CN", Locale.SIMPLIFIED_CHINESE),
    REVERSE_ENGLISH("en_reverse", Locale.of("en", "", "reverse"));

    private static final Locale SYSTEM_LOCALE = Locale.getDefault();
    private static volatile LocaleKey selected = AUTO_DETECT;

    private final String key;
    private final Locale locale;

    LocaleKey(String key, Locale locale) {
        this.key = key;
        this.locale = locale;
    }

    public String getKey() {
        return key;
    }

    /**
     * Unknown or null keys give AUTO_DETECT.
     */
    public static LocaleKey fromString(String key) {
        for (LocaleKey localeKey : values()) {
            if (localeKey.key.equals(key)) {
                return localeKey;
            }
        }
        return AUTO_DETECT;
    }

    /**
     * The language in use; AUTO_DETECT is resolved against the system locale.
     */
    public static LocaleKey getActive() {
        LocaleKey current = selected;
        if (current != AUTO_DETECT) {
            return current;
        }
        if (Locale.CHINESE.getLanguage().equals(SYSTEM_LOCALE.getLanguage())
                && !"TW".equals(SYSTEM_LOCALE.getCountry()) && !"HK".equals(SYSTEM_LOCALE.getCountry())) {
            return SIMPLIFIED_CHINESE;
        }
        return ENGLISH;
    }

    /**
     * Selects this language and sets the default locale to it; without force nothing happens when
     * it is selected already.
     */
    public void reload(boolean force) {
        if (!force && selected == this) {
            return;
        }
        selected = this;
        Locale.setDefault(locale != null ? locale : SYSTEM_LOCALE);
    }

    /**
     * Suffix of localized resource locations (help pages): empty for English.
     */
    public static String getLocaleSuffix() {
        LocaleKey active = getActive();
        return active.isEnglish() ? "" : "_" + active.key;
    }

    /**
     * Capitalizing the words of titles is done only for English texts.
     */
    public static TextRule capitalizeKey() {
        return new TextRule(getActive().isEnglish());
    }

    /**
     * Decapitalizing words within sentences is done only for English texts.
     */
    public static TextRule decapitalizeKey() {
        return new TextRule(getActive().isEnglish());
    }

    private boolean isEnglish() {
        return this == ENGLISH || this == REVERSE_ENGLISH;
    }

    /**
     * Whether a text rule applies to the language in use.
     */
    public static final class TextRule {
        private final boolean enabled;

        private TextRule(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
