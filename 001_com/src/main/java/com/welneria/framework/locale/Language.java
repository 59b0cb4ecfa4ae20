package com.welneria.framework.locale;

import java.util.Locale;

/**
 * The languages the user interface is offered in. The current one follows the default locale,
 * which the application sets from the user's language setting at startup.
 */
public enum Language {
	ENGLISH(Locale.ENGLISH),
	GERMAN(Locale.GERMAN),
	SIMPLIFIED_CHINESE(Locale.SIMPLIFIED_CHINESE);

	private final Locale locale;

	Language(Locale locale) {
		this.locale = locale;
	}

	/**
	 * The code of the locale, as used in URL parameters, for example "de" or "zh_CN".
	 */
	public String getCode() {
		return locale.toString();
	}

	/**
	 * Makes this the language of the user interface: the default locale for display texts, and with
	 * includeFormats also for number and date formats.
	 */
	public void activate(boolean includeFormats) {
		if (includeFormats) {
			Locale.setDefault(locale);
		} else {
			Locale.setDefault(Locale.Category.DISPLAY, locale);
		}
	}

	/**
	 * The language of the default locale; English when the default locale is none of the offered
	 * languages.
	 */
	public static Language current() {
		Locale defaultLocale = Locale.getDefault();
		for (Language language : values()) {
			if (language.locale.getLanguage().equals(defaultLocale.getLanguage())
					&& (language.locale.getCountry().isEmpty() || language.locale.getCountry().equals(defaultLocale.getCountry()))) {
				return language;
			}
		}
		return ENGLISH;
	}
}
