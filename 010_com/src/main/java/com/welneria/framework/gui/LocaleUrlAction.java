/*
 * Opens its URL through the installer API's showUrl. For every language other than English, the
 * current language code is first added as a locale query parameter.
 */
package com.welneria.framework.gui;

import com.welneria.framework.locale.Language;
import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Opens a URL, with a locale param for languages other than English.
 */
public class LocaleUrlAction extends ToolbarAction
{
	private URL url;
	
	public LocaleUrlAction(URL url)
	{
		this.url = url;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		Util.showUrl(localizedUrl());
	}

	/**
	 * A URL without a query gains "?locale=" plus the code; a URL that already contains "?" gains
	 * "&locale=" plus the code.
	 */
	private URL localizedUrl()
	{
		Language lang = Language.current();

		if (lang == Language.ENGLISH)
		{
			return url;
		}
		
		String urlstr = url.toString();
		StringBuilder b = new StringBuilder(urlstr);
		
		if (urlstr.contains("?"))
		{
			b.append("&");
		}
		else
		{
			b.append("?");
		}
		
		b.append("locale").append("=").append(lang.getCode());
		
		try
		{
			return new URI(b.toString()).toURL();
		}
		catch (MalformedURLException | URISyntaxException e)
		{
			// Checked URI and URL errors are rethrown unchecked, so they propagate out of
			// actionPerformed.
			throw new RuntimeException(e);
		}
	}
}
