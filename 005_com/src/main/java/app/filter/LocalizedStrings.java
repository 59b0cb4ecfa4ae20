package app.filter;

import app.collections.BendCursor;
import app.collections.Chain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JButton;

/**
 *  Default implementation of the <code>Translator</code> interface.
 *  The translator will use the configured resource bundles for the 
 *  default {@link java.util.Locale}.
 */
class LocalizedStrings implements Translator
{
	/** Caches translators for already requested locales. */
	private HashMap cachedByLocale;
	private boolean loadDefault;
	/** List of configured bundle names. */
	private Chain bundleNames;

	/** 
	 * Returns the flag that is passed on to translators created
	 * for new locales.
	 * 
	 * @return State of the flag.
	 */
	boolean isLoadDefault()
		{
		return this.loadDefault;
		}

	/** 
	 * Sets the flag that is passed on to translators created
	 * for new locales.
	 * 
	 * @param loadDefault New state of the flag.
	 */
	void setLoadDefault(boolean loadDefault)
		{
		this.loadDefault = loadDefault;
		}

	/**
	 * Creates a new Translator (instance).
	 */
	LocalizedStrings()
		{
		loadDefault = true;
		cachedByLocale = new HashMap();
		bundleNames = new Chain();
		}

	public void addBundle(String bundleName)
		{
		// Translators already cached also receive the new bundle for their locale. A locale
		// without that bundle is skipped.
		bundleNames.add(bundleName);
		for(Iterator it = cachedByLocale.entrySet().iterator(); it.hasNext();)
			{
			Map.Entry e = (Map.Entry) it.next();
			try
				{
				ResourceBundle rb = ResourceBundle.getBundle(bundleName, (Locale) e.getKey());
				Toggleable translator = (Toggleable) e.getValue();
				translator.setBundle(rb);
				}
			catch(MissingResourceException mre)
				{
				}
			}
		}

	public JButton getButton(String key)
		{
		return resolveManager().getButton(key);
		}

	public String getString(String key)
		{
		return resolveManager().getString(key);
		}

	public Action getAction(String key)
		{
		return resolveManager().getAction(key);
		}

	/**
	 * Every configured bundle found for the locale is handed to the translator in order; missing
	 * ones are skipped. The translator is cached even if no bundle was found.
	 */
	private Translator resolveManager()
		{
		final int FLAG = Settings.FLAG;
		Locale locale = Locale.getDefault();
		Translator manager = (Translator) cachedByLocale.get(locale);

		// create lazy translator
		if(manager==null)
			{
			manager = new Toggleable();
			((Toggleable) manager).setLoadDefault(loadDefault);
			for(BendCursor bcc = bundleNames.cursor(); bcc.hasNext();)
				{
				try
					{
					((Toggleable) manager).setBundle(ResourceBundle.getBundle((String) bcc.current(), locale));
					if(FLAG != 0){return manager;}
					}
				catch(MissingResourceException mre)
					{
					}
				bcc.advance();
				if(FLAG != 0){break;}
				}
			cachedByLocale.put(locale, manager);
			}
		return manager;
		}

	}
