/*
 * Section that exposes the JFR event browser as its view. The constructor sets a localized title,
 * and getIcon chooses the large or small icon. Building the components wraps the browser page in a
 * LazyValue, so the page is constructed only when first requested. Layout then registers that lazy
 * value under ViewType.JFR_EVENTS.
 */
package com.zendeno.frontend.views.jfr;

import com.welneria.framework.gui.LazyValue;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.ViewDescriptor;
import com.zendeno.frontend.sections.ViewType;

import javax.swing.Icon;

public class JfrSection extends AbstractSection {
    public static final String TITLE = JfrMessages.getString("jfr.section.title");
    private static final Icon largeIcon = DialogUtil.getIcon("jfr_events_32.png");
    private static final Icon smallIcon = DialogUtil.getIcon("jfr_events_16.png");

    /**
     * Fixed identifier returned by getTitle.
     */
    private static final String viewId = "zendeno.jfr.eventBrowser";
    private LazyValue<JfrEventBrowserView> browser;

    public JfrSection(FrontendContext context) {
        super(context, DEFAULT_POLICY, ViewMode.JFR);
        setTitle(TITLE);
    }

    @Override
    public Icon getIcon(boolean large) {
        return large ? largeIcon : smallIcon;
    }

    /**
     * The localized TITLE is passed to setTitle in the constructor, while this getter returns the
     * fixed view id.
     */
    @Override
    public String getTitle() {
        return viewId;
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();
        // Must run before layoutComponents, because the descriptor there takes this field, which
        // stays null until now.
        browser = new LazyValue<>(() -> new JfrEventBrowserView(this));
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        addDescriptor(new ViewDescriptor(ViewType.JFR_EVENTS, browser));
    }
}
