/*
 * Notice panel about JavaScript XHR tracking. It has a header row with an icon and a label, a
 * separator, and an HTML help text with a small icon inlined. A link in the text opens the browser
 * extension page through the hyperlink listener.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HtmlPane;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class XhrInfoPanel extends JPanel {
    private static final Icon javascriptIcon = FrontendUtil.loadImage("javascript_32.png");

    public XhrInfoPanel() {
        // With "wrap" and one growing column each component gets its own row. The icon's "split"
        // puts the label on the same row, 12 pixels to its right.
        setLayout(new MigLayout("wrap", "[grow]"));
        add(new JLabel(javascriptIcon), "split, gapright 12");
        add(GuiUtils.makeTransparentIfNeeded(new JLabel(FrontendMessages.getMessage("javascript.tracking.label"))), "wrap");
        add(SwingLafUtils.createSeparator(), "gaptop 5, gapbottom 15, growx");
        // format fills the {0} placeholder with the small icon's HTML, so the message text has to
        // keep that placeholder for the icon to appear.
        HtmlPane helpLabel = new HtmlPane(FrontendMessages.buildHtml("javascript.help",
            "ZendeNo can track the JavaScript stack traces of XHR calls from a Chrome browser into the profiled JVM. " +
            "When XHR tracking is active, you get<br/>" +
            "<br/>" +
            "<ul>" +
            "<li>A tree of JavaScript calls that initiate XHR calls into the profiled JVM</li>" +
            "<li>JavaScript call tree splitting below the URL splitting level</li>" +
            "<li>Full JavaScript stack traces in the call tree</li>" +
            "</ul>" +
            "<p>To activate this feature, you have to <a href=\"plugin\">install the ZendeNo Chrome extension</a> and " +
            "toggle the {0,comment:icon} ZendeNo tracking button in Chrome.</p>" +
            "<p>After you complete these actions, this notice will disappear and the JavaScript XHR call tree will be shown.</p>")
            .format(SwingLafUtils.iconHtml(FrontendUtil.icon16)));
        // Only activation events do anything, and only the link whose description is "plugin",
        // which matches the href in the text above, opens the extension URL.
        helpLabel.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                if (e.getDescription().equals("plugin")) {
                    Util.showUrl(FrontendApplication.chromeExtensionUrl);
                }
            }
        });
        // "growx" lets the help text take the full width of the single column, so it wraps to the
        // panel.
        add(helpLabel, "growx");
    }
}
