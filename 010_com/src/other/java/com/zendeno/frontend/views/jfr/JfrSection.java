/*
 * Defines a view section for JFR events, with a localized title, a fixed settings id, the primary
 * section color, and a small or large icon. createViews wraps the event browser in a LazyComponent
 * whose factory builds it from this section and the flag s. registerViews then registers that
 * component under JFR_EVENTS, so createViews must run first or a null component would be
 * registered.
 */
package com.zendeno.frontend.views.jfr;

import com.welneria.framework.gui.SectionColors;
import com.welneria.framework.gui.lazy.LazyComponent;
import com.zendeno.frontend.views.ViewEntry;
import com.zendeno.frontend.views.ViewSection;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.SectionType;

import java.awt.Color;

public class JfrSection extends ViewSection
{
    public static final String SECTION_TITLE_KEY = JfrMessages.getString("jfr.section.title");

    private static final String SETTINGS_ID = "zendeno.jfr.eventBrowser";

    private LazyComponent<JfrEventBrowser> eventBrowserPanel;

    public JfrSection(Frontend frontend)
    {
        super(frontend, DEFAULT_OPTIONS, SectionType.JFR);
        setTitle(SECTION_TITLE_KEY);
    }

    protected String getIconName(boolean largeIcon)
    {
        return largeIcon ? "jfr_events_large.svg" : "jfr_events.svg";
    }

    protected Color getColor()
    {
        return SectionColors.PRIMARY;
    }

    public String getSettingsId()
    {
        return SETTINGS_ID;
    }

    protected void createViews()
    {
        super.createViews();

        // The browser is built only by the lazy factory, which passes this section and forwards s
        // unchanged to the JfrEventBrowser constructor.
        eventBrowserPanel = new LazyComponent<>(s -> new JfrEventBrowser(this, s));
    }

    protected void registerViews()
    {
        super.registerViews();
        addView(new ViewEntry(ViewType.JFR_EVENTS, eventBrowserPanel));
    }
}
