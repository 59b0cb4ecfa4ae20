/*
 * Help panel for JavaScript XHR origin tracking. It puts a 32-pixel icon and a header on one row,
 * then a separator, then an HTML pane. The pane describes what tracking adds and how to enable it
 * through a browser extension and a tracking toggle. The pane's single "plugin" link opens the
 * extension page.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HtmlPane;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class JavaScriptXhrNotice extends JPanel {
    private static final Icon JAVASCRIPT_ICON = FrontendUtil.getIcon("javascript_32.png");

    public JavaScriptXhrNotice() {
        // One growing column; "wrap" starts a new row after every component except where a
        // component splits its cell with the next one.
        setLayout(new MigLayout("wrap", "[grow]"));

        // "split" shares this cell with the header added next, and that header's "wrap" then ends
        // the row.
        add(new JLabel(JAVASCRIPT_ICON), "split, gapright 12");
        add(EditorUiUtils.createHeader(new JLabel("JavaScript XHR Origin Tracking")), "wrap");
        add(EditorUiUtils.createSeparator(), "gaptop 5, gapbottom 15, growx");
        HtmlPane notice = new HtmlPane(
                "ZendeNo can track the JavaScript stack traces of XHR calls from a Chrome browser into the profiled JVM. When XHR tracking is active, you get" +
                        "<br/><br/>" +
                        "<table border=0>" +
                        "<tr><td valign=top>&bull;</td><td>A tree of JavaScript calls that initiate XHR calls into the profiled JVM</td></tr>" +
                        "<tr><td valign=top>&bull;</td><td>JavaScript call tree splitting below the URL splitting level</td></tr>" +
                        "<tr><td valign=top>&bull;</td><td>Full JavaScript stack traces in the call tree</td></tr>" +
                        "</table>" +
                        "<br/>To activate this feature, you have to <a href=\"plugin\">install the ZendeNo Chrome extension</a> and toggle the " +
                        EditorUiUtils.iconHtml(FrontendUtil.icon16) + " ZendeNo tracking button" +
                        " in Chrome." +
                        "<br/><br/>After you complete these actions, this notice will disappear and the JavaScript XHR call tree will be shown."
        );
        // Only ACTIVATED events act, so merely hovering over the link does nothing, and a link
        // whose description is not "plugin" is ignored.
        notice.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                if (e.getDescription().equals("plugin")) {
                    Util.showUrl(FrontendUtil.CHROME_EXTENSION_URL);
                }
            }
        });
        add(notice, "growx");
    }
}
