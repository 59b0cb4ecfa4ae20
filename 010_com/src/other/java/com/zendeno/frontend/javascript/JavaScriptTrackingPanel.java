/*
 * Notice panel that explains XHR tracking from Chrome. MigLayout stacks a pink JavaScript icon
 * with a bold title on one row, then a separator, then an HTML help pane. The help text has one
 * placeholder, which is filled with an img tag for the tracking toggle icon. Its link, whose href
 * is "plugin", opens the Chrome extension URL when activated.
 */
package com.zendeno.frontend.javascript;

import com.welneria.framework.gui.ComponentSetup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.install4j.api.Util;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.cpu.view.CpuMessages;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class JavaScriptTrackingPanel extends JPanel {
    private static final ThemedSvgIcon javascriptIcon = Dialogs.loadThemedIcon("javascript_large.svg").withColor(ComponentSetup.pink);

    public JavaScriptTrackingPanel() {
        // A single growing column with "wrap" puts each added component on its own row unless
        // "split" joins them.
        setLayout(new MigLayout("wrap", "[grow]"));
        // "split" puts the icon and the title label in one cell, and the title's "wrap" ends that
        // row.
        add(new JLabel(javascriptIcon), "split, gapright 12");
        add(GuiUtils.setBoldLabel(new JLabel(CpuMessages.getString("javascript.tracking.label"))), "wrap");
        add(GuiUtils.newPlainSeparator(), "gaptop 5, gapbottom 15, growx");
        // The English text is passed with the key. The {0,comment:icon} placeholder is then
        // replaced by format with an img tag for the tracking toggle icon.
        HtmlTextPane helpPane = new HtmlTextPane(CpuMessages.buildHtml("javascript.help",
            "ZendeNo can track the JavaScript stack traces of XHR calls from a Chrome browser into the profiled JVM. When XHR tracking is active, you get<br/><br/><ul><li>A tree of JavaScript calls that initiate XHR calls into the profiled JVM</li><li>JavaScript call tree splitting below the URL splitting level</li><li>Full JavaScript stack traces in the call tree</li></ul>" +
                "<p>To activate this feature, you have to <a href=\"plugin\">install the ZendeNo Chrome extension</a> and toggle the {0,comment:icon} ZendeNo tracking button in Chrome.</p>" +
                "<p>After you complete these actions, this notice will disappear and the JavaScript XHR call tree will be shown.</p>")
            .format(GuiUtils.iconToImgTag(Dialogs.trackingToggleIcon)));
        helpPane.addHyperlinkListener(event -> {
            // Only ACTIVATED events act, so hovering the link does nothing. The description equals
            // the anchor's href, which is "plugin" in the help text.
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && event.getDescription().equals("plugin")) {
                Util.showUrl(FrontendApplication.CHROME_EXTENSION_URL);
            }
        });
        add(helpPane, "growx");
    }
}
