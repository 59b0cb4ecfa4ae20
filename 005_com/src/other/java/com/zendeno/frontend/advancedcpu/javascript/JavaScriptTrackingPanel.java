/*
 * Panel that explains JavaScript XHR tracking. It shows an icon with an emphasized heading, a
 * separator, and an HTML help text with a link that opens the browser extension page. The layout
 * is a single growing column that wraps after each component unless told otherwise.
 */
package com.zendeno.frontend.advancedcpu.javascript;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.Util;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.cpu.view.CpuMessages;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class JavaScriptTrackingPanel extends JPanel {

    private static final Icon javascriptIcon = Dialogs.loadIcon("javascript_32.png");

    public JavaScriptTrackingPanel() {
        // "wrap" ends a row after every component and "[grow]" lets the single column take the
        // full width.
        setLayout(new MigLayout("wrap", "[grow]"));

        // "split" keeps the icon and the heading in the same cell, with 12 pixels between them.
        add(new JLabel(javascriptIcon), "split, gapright 12");
        add(SwingLafUtils.emphasize(new JLabel(CpuMessages.getString("javascript.tracking.label"))), "wrap");
        add(SwingUtils.horizontalSeparator(), "gaptop 5, gapbottom 15, growx");
        // The message's {0} placeholder is replaced by the HTML of the comment icon through
        // format, so the text refers to the icon inline.
        HtmlLabel helpLabel = new HtmlLabel(CpuMessages.buildHtml("javascript.help",
            "ZendeNo can track the JavaScript stack traces of XHR calls from a Chrome browser into the profiled JVM." +
                " When XHR tracking is active, you get<br/><br/><ul><li>A tree of JavaScript calls that initiate XHR calls into the profiled JVM</li>" +
                "<li>JavaScript call tree splitting below the URL splitting level</li>" +
                "<li>Full JavaScript stack traces in the call tree</li></ul>" +
                "<p>To activate this feature, you have to <a href=\"plugin\">install the ZendeNo Chrome extension</a> and toggle" +
                " the {0,comment:icon} ZendeNo tracking button in Chrome.</p>" +
                "<p>After you complete these actions, this notice will disappear and the JavaScript XHR call tree will be shown.</p>").
            format(SwingLafUtils.iconHtml(Dialogs.commentIcon))
        );
        helpLabel.addHyperlinkListener(e -> {
            // Only a click on the link whose href is "plugin" opens the extension page; hover
            // events and any other links are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getDescription().equals("plugin")) {
                Util.showUrl(FrontendApplication.CHROME_EXTENSION_URL);
            }
        });
        // "growx" lets the text fill the width so the HTML can wrap inside the panel.
        add(helpLabel, "growx");
    }
}
