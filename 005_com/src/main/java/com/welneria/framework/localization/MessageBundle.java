package com.welneria.framework.localization;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

/**
 * Base of the message bundles: a subclass names its resource bundle with {@link #getBundleName()},
 * its static helpers forward to the *Internal methods of its single instance. Texts that come with a
 * default (html, text) use the default when the bundle or the key is missing; placeholders follow
 * {@link MessageFormat}, with an optional translator note written as {@code {0,comment:note}}.
 */
public abstract class MessageBundle {

	private static final Pattern COMMENT = Pattern.compile("\\{(\\d+),comment:[^}]*}");

	private ResourceBundle bundle;
	private boolean loaded;

	protected MessageBundle() {
	}

	protected abstract String getBundleName();

	/**
	 * True when the default locale is English, the language the default texts are written in.
	 */
	public static boolean isDefaultLocale() {
		return Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	private synchronized ResourceBundle getBundle() {
		if (!loaded) {
			loaded = true;
			try {
				bundle = ResourceBundle.getBundle(getBundleName(), Locale.getDefault(), getClass().getClassLoader());
			} catch (MissingResourceException e) {
				bundle = null;
			}
		}
		return bundle;
	}

	private String lookup(String key, String defaultText) {
		ResourceBundle resourceBundle = getBundle();
		if (resourceBundle != null && resourceBundle.containsKey(key)) {
			return resourceBundle.getString(key);
		}
		return defaultText;
	}

	private static String format(String pattern, Object... args) {
		String cleaned = COMMENT.matcher(pattern).replaceAll("{$1}");
		if (args == null || args.length == 0) {
			return cleaned;
		}
		return new MessageFormat(cleaned, Locale.getDefault()).format(args);
	}

	private static Object[] bold(Object[] args) {
		if (args == null) {
			return null;
		}
		Object[] boldArgs = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			boldArgs[i] = "<b>" + args[i] + "</b>";
		}
		return boldArgs;
	}

	protected String getStringInternal(String key, Object... args) {
		return format(lookup(key, key), args);
	}

	protected String getBoldArgumentsHtmlStringInternal(String key, Object... args) {
		return "<html>" + getBoldArgumentsFormatStringInternal(key, args) + "</html>";
	}

	protected String getBoldArgumentsFormatStringInternal(String key, Object... args) {
		return format(lookup(key, key), bold(args));
	}

	protected String htmlInternal(String key, String defaultText) {
		return format(lookup(key, defaultText));
	}

	protected HtmlBuilder buildHtmlInternal(String key, String defaultText) {
		return new HtmlBuilder(lookup(key, defaultText));
	}

	protected String textInternal(String key, String defaultText) {
		return format(lookup(key, defaultText));
	}

	protected TextBuilder buildTextInternal(String key, String defaultText) {
		return new TextBuilder(lookup(key, defaultText));
	}

	/**
	 * An HTML message whose placeholders are filled in by {@link #format(Object...)}.
	 */
	public static class HtmlBuilder {
		private final String pattern;

		public HtmlBuilder(String pattern) {
			this.pattern = pattern;
		}

		public String format(Object... args) {
			return MessageBundle.format(pattern, args);
		}

		@Override
		public String toString() {
			return MessageBundle.format(pattern);
		}
	}

	/**
	 * A plain text message whose placeholders are filled in by {@link #format(Object...)}.
	 */
	public static class TextBuilder extends HtmlBuilder {
		public TextBuilder(String pattern) {
			super(pattern);
		}
	}
}
