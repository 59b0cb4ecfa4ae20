/*
 * Supplies the fonts of an Alloy look-and-feel theme. It uses Tahoma unless the default locale's
 * language is Japanese, Chinese or Korean; in that case it uses the logical dialog font. The face
 * is chosen once, in the constructor. Each getter builds its font on the first call, keeps it in
 * its field and returns that same instance afterwards. Control, system and user text are 11 point
 * plain, menu and window title text are 11 point bold, and sub text is 10 point plain.
 */
package com.welneria.framework.gui;

import com.incors.plaf.alloy.AlloyFontTheme;

import java.awt.Font;
import java.util.Locale;

import javax.swing.plaf.FontUIResource;

public class DefaultFontTheme implements AlloyFontTheme
{
    // Fonts are created lazily on first request
    private boolean useTahoma = true;
    private FontUIResource controlTextFont;
    private FontUIResource systemTextFont;
    private FontUIResource menuTextFont;
    private FontUIResource userTextFont;
    private FontUIResource windowTitleFont;
    private FontUIResource subTextFont;

    public DefaultFontTheme()
    {
        // Replaces the field's initial true. Tahoma is kept for every language except ja, zh and
        // ko, and also when the locale lookup throws.
        useTahoma = isWesternLocale();
    }

    public FontUIResource getControlTextFont()
    {
        // A null field means the font is not built yet. Once set it is never cleared, so changing
        // the default locale later does not change fonts that were already built.
        if(controlTextFont == null)
        {
            if(useTahoma)
            {
                try
                {
                    controlTextFont = new FontUIResource(new Font("Tahoma", Font.PLAIN, 11));
                }
                catch(Exception ex)
                {
                    // If creating the Tahoma font throws, falls back to the logical dialog font
                    // with the same style and size.
                    controlTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
                }
            }
            else
            {
                controlTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
            }
        }
        return controlTextFont;
    }

    public FontUIResource getSystemTextFont()
    {
        if(systemTextFont == null)
        {
            if(useTahoma)
            {
                try
                {
                    systemTextFont = new FontUIResource(new Font("Tahoma", Font.PLAIN, 11));
                }
                catch(Exception ex)
                {
                    systemTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
                }
            }
            else
            {
                systemTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
            }
        }
        return systemTextFont;
    }

    public FontUIResource getMenuTextFont()
    {
        if(menuTextFont == null)
        {
            if(useTahoma)
            {
                try
                {
                    // Bold variant. The window title font below uses the same face, style and size
                    // but is cached in its own field.
                    menuTextFont = new FontUIResource(new Font("Tahoma", Font.BOLD, 11));
                }
                catch(Exception ex)
                {
                    menuTextFont = new FontUIResource("dialog", Font.BOLD, 11);
                }
            }
            else
            {
                menuTextFont = new FontUIResource("dialog", Font.BOLD, 11);
            }
        }
        return menuTextFont;
    }

    public FontUIResource getUserTextFont()
    {
        if(userTextFont == null)
        {
            if(useTahoma)
            {
                try
                {
                    userTextFont = new FontUIResource(new Font("Tahoma", Font.PLAIN, 11));
                }
                catch(Exception ex)
                {
                    userTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
                }
            }
            else
            {
                userTextFont = new FontUIResource("dialog", Font.PLAIN, 11);
            }
        }

        return userTextFont;
    }

    public FontUIResource getWindowTitleFont()
    {
        if(windowTitleFont == null)
        {
            if(useTahoma)
            {
                try
                {
                        windowTitleFont = new FontUIResource(new Font("Tahoma", Font.BOLD, 11));
                }
                catch(Exception ex)
                {
                    windowTitleFont = new FontUIResource("dialog", Font.BOLD, 11);
                }
            }
            else
            {
                windowTitleFont = new FontUIResource("dialog", Font.BOLD, 11);
            }
        }
        return windowTitleFont;
    }

    public FontUIResource getSubTextFont()
    {
        if(subTextFont == null)
        {
            if(useTahoma)
            {
                try
                {
                        // One point smaller than every other font in this theme.
                        subTextFont = new FontUIResource(new Font("Tahoma", Font.PLAIN, 10));
                }
                catch(Exception ex)
                {
                    subTextFont = new FontUIResource("dialog", Font.PLAIN, 10);
                }
            }
            else
            {
                subTextFont = new FontUIResource("dialog", Font.PLAIN, 10);
            }
        }

        return subTextFont;
    }


    // Returns false for Japanese, Chinese and Korean default locales,
    // where the dialog font is used instead of Tahoma
    private boolean isWesternLocale()
    {
        try
        {
            // getLanguage returns the lowercase language code alone, so a locale such as ja_JP
            // yields "ja" and matches below.
            String locale = Locale.getDefault().getLanguage();
            if(locale.equals("ja") ||  // Japanese
               locale.equals("zh") ||  // Chinese
               locale.equals("ko"))    // Korean
            {
                return(false);
            }
        }
        catch(Exception ex)
        {
            // do nothing
        }
        // Reached for every other language and when the lookup throws.
        return(true);
    }
}
