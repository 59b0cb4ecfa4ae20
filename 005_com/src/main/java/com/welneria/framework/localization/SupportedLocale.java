/*
 * Links each LocaleKey the application offers to a localized display name. toString returns that
 * name, so UI lists show it directly. Each name is looked up from Messages once, when the enum
 * initializes.
 */
package com.welneria.framework.localization;

public enum SupportedLocale {
    AUTO_DETECT(LocaleKey.AUTO_DETECT, Messages.getString("supported.locale.auto.detect")),
    ENGLISH(LocaleKey.ENGLISH, Messages.getString("supported.locale.english")),
    SIMPLIFIED_CHINESE(LocaleKey.SIMPLIFIED_CHINESE, Messages.getString("supported.locale.simplified.chinese")),
    REVERSE_ENGLISH(LocaleKey.REVERSE_ENGLISH, Messages.getString("supported.locale.reverse.english")),
    ;

    private final LocaleKey locale;
    private final String displayName;

    /**
     * Matches constants by identity in declaration order. A key with no matching constant throws
     * IllegalStateException carrying the key's name. A null key reaches locale.name() and throws
     * NullPointerException.
     */
    public static SupportedLocale fromLocale(LocaleKey locale) {
        for (SupportedLocale supportedLocale : values()) {
            if (supportedLocale.locale == locale) {
                return supportedLocale;
            }
        }
        throw new IllegalStateException(locale.name());
    }

    private SupportedLocale(LocaleKey locale, String displayName) {
        this.locale = locale;
        this.displayName = displayName;
    }

    public LocaleKey getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
