/*
 * Resolves icons and images from the images folder next to this class; getIcon tries an xp
 * subfolder first when the XP style flag is set.
 */
package com.app.ide;

import com.sylanex.widgets.ResourceIcon;
import com.app.common.env.Flags;

import java.net.URL;

import javax.swing.Icon;

public class IconLoader
{
    private static final String imageDir = "images";

    public static Icon getIcon( String icon )
    {
        URL location = null;
        if ( Flags.isXpStyle() )
        {
            location = IconLoader.class.getResource( imageDir + "/xp/" + icon );
        }
        if ( location == null )
        {
            location = IconLoader.class.getResource( imageDir + "/" + icon );
        }
        // location is still null when neither resource exists.
        return new ResourceIcon( location, icon );
    }

    public static URL getImageUrl( String file )
    {
        return IconLoader.class.getResource( imageDir + "/" + file );
    }
}
