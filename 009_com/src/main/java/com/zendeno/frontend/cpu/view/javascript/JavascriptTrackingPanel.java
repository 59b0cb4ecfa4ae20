/*
 * Builds a panel that explains how to turn on XHR tracking. It holds a heading row with an icon
 * and an emphasized title, then a separator, then an HTML help pane. The tracking button icon is
 * passed into the help text as a format argument. The text's single link opens the browser
 * extension page through a hyperlink listener.
 */
package com.zendeno.frontend.cpu.view.javascript;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HtmlPane;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.cpu.view.CpuMessages;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class JavascriptTrackingPanel extends JPanel
{
    private static final Icon ICON = Resources.loadIcon("javascript_32.png");

    public JavascriptTrackingPanel()
    {
        // With wrap and one growing column, each component takes its own row unless a split
        // constraint keeps items together.
        setLayout(new MigLayout("wrap", "[grow]")); 

        // split keeps the icon and title on one row and the title's wrap ends that row. The
        // separator below spans the width, with space above and below it.
        add(new JLabel(ICON), "split, gapright 12"); 
        add(SwingLafUtils.emphasize(new JLabel(CpuMessages.getString("javascript.tracking.label"))), "wrap"); 
        add(SwingLafUtils.createSeparator(), "gaptop 5, gapbottom 15, growx"); 

        // the {0} placeholder in the help text is filled with the tracking button icon
        HtmlPane helpPane = new HtmlPane(CpuMessages.buildHtml("javascript.help", 
            "ZendeNo can track the JavaScript stack traces of XHR calls from a Chrome browser into the profiled JVM. " +
            "When XHR tracking is active, you get<br/><br/>" +
            "<ul>" +
            "<li>A tree of JavaScript calls that initiate XHR calls into the profiled JVM</li>" +
            "<li>JavaScript call tree splitting below the URL splitting level</li>" +
            "<li>Full JavaScript stack traces in the call tree</li>" +
            "</ul>" +
            "<p>To activate this feature, you have to <a href=\"plugin\">install the ZendeNo Chrome extension</a> " +
            "and toggle the {0,comment:icon} ZendeNo tracking button in Chrome.</p>" + 
            "<p>After you complete these actions, this notice will disappear and the JavaScript XHR call tree will be shown.</p>")
            .format(SwingLafUtils.iconArgument(Resources.TRACKING_BUTTON_ICON)));
        helpPane.addHyperlinkListener(it ->
        {
            // Only an activated link whose description is exactly "plugin" opens the extension
            // URL. Hover events and any other link do nothing.
            if (it.getEventType() == HyperlinkEvent.EventType.ACTIVATED && it.getDescription().equals("plugin")) 
                Util.showUrl(FrontendUtil.CHROME_EXTENSION_URL);
        });

        // growx stretches the help pane across the whole column.
        add(helpPane, "growx");
    }
}
