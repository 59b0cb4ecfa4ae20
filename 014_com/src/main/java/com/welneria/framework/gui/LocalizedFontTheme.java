/*
 * Supplies the six Alloy font roles. Each font is built on first request and cached in its own
 * field. The constructor picks Tahoma or the logical dialog font once, from the default locale's
 * language. Control, system and user text are plain 11 point, menu and window titles bold 11, and
 * sub-text plain 10.
 */
package com.welneria.framework.gui;

import com.incors.plaf.alloy.AlloyFontTheme;

import java.awt.Font;
import java.util.Locale;

import javax.swing.plaf.FontUIResource;

/**
 * Font theme for the Alloy Look &amp; Feel that uses Tahoma for most locales and
 * falls back to the "dialog" font for Japanese, Chinese and Korean.
 */
public class LocalizedFontTheme implements AlloyFontTheme {

    /**
     * The constructor always overwrites this initial true with the result of isLatinLocale.
     */
    private boolean useTahoma = true;
    /**
     * Null until the matching getter first runs and never reset afterwards, so a later change of
     * default locale does not affect fonts already built.
     */
    private FontUIResource controlTextFont;
    private FontUIResource systemTextFont;
    private FontUIResource menuTextFont;
    private FontUIResource userTextFont;
    private FontUIResource windowTitleFont;
    private FontUIResource subTextFont;

    /**
     * Based on the locale, try to determine if "dialog" will be the best font.
     */
    public LocalizedFontTheme() {
        useTahoma = isLatinLocale();
    }

	@Override
	public FontUIResource getControlTextFont() {
		if(null == controlTextFont) {
			if(useTahoma) {
				// Any exception while building the Tahoma font falls back to dialog with the same
				// style and size; the same pattern repeats in every getter.
				try {
					controlTextFont = new FontUIResource(new Font("Tahoma", Font.PLAIN, 11));
				} catch(Exception e) {
					controlTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
				}
			} else
				controlTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
		}
		return controlTextFont;
	}

	@Override
	public FontUIResource getSystemTextFont() {
		if(null == systemTextFont) {
			if(useTahoma) {
				try {
					systemTextFont = new FontUIResource(new Font("Tahoma", Font.PLAIN, 11));
				} catch(Exception e) {
					systemTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
				}
			} else
				systemTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
		}
		return systemTextFont;
	}

	@Override
	public FontUIResource getMenuTextFont() {
		if(null == menuTextFont) {
			if(useTahoma) {
				try {
					menuTextFont = new FontUIResource(new Font("Tahoma", Font.BOLD, 11));
				} catch(Exception e) {
					menuTextFont = new FontUIResource("dialog", Font.BOLD, 11);
				}
			} else
				menuTextFont = new FontUIResource("dialog", Font.BOLD, 11);
		}
		return menuTextFont;
	}

	@Override
	public FontUIResource getUserTextFont() {
		if(null == userTextFont) {
			if(useTahoma) {
				try {
					userTextFont = new FontUIResource(new Font("Tahoma", Font.PLAIN, 11));
				} catch(Exception e) {
					userTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
				}
			} else
				userTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
		}
		return userTextFont;
	}

	@Override
	public FontUIResource getWindowTitleFont() {
		if(null == windowTitleFont) {
			if(useTahoma) {
				try {
					windowTitleFont = new FontUIResource(new Font("Tahoma", Font.BOLD, 11));
				} catch(Exception e) {
					windowTitleFont = new FontUIResource("dialog", Font.BOLD, 11);
				}
			} else
				windowTitleFont = new FontUIResource("dialog", Font.BOLD, 11);
		}
		return windowTitleFont;
	}

	@Override
	public FontUIResource getSubTextFont() {
		if(null == subTextFont) {
			if(useTahoma) {
				try {
					subTextFont = new FontUIResource(new Font("Tahoma", Font.PLAIN, 10));
				} catch(Exception e) {
					subTextFont = new FontUIResource("dialog", Font.PLAIN, 10);
				}
			} else
				subTextFont = new FontUIResource("dialog", Font.PLAIN, 10);
		}
		return subTextFont;
	}
	
    /**
     * Returns false only for the language codes ja, zh and ko; any other code, such as fr or en,
     * gives true.
     */
    private boolean isLatinLocale() {
        try {
            String lang = Locale.getDefault().getLanguage();
            if (lang.equals("ja") || lang.equals("zh") || lang.equals("ko")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // Presume Latin if language code can't be retrieved
            return true;
        }
    }
}
