/*
 * Builds the help card for complexity analysis: an icon and heading, an HTML explanation whose two
 * links open external pages, and a row with a button bound to the owning panel's configuration
 * action. The button is created from getPage().getGraphView(), so the host must already have built
 * that action when this panel is constructed. getView is overridden to return the host typed as
 * ComplexityAnalysisPanel.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.Util;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.statistics.ui.ToolbarPanel;
import com.zendeno.frontend.cpu.view.CpuMessages;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class ComplexityHelpPanel extends ToolbarPanel<FrontendContext> {

    /**
     * Static, so the icon is loaded once and shared by every instance.
     */
    private static final Icon complexityIcon = DialogUtil.loadIcon("complexity_graph_32.png");

    private JButton configButton;

    public ComplexityHelpPanel(ComplexityAnalysisPanel host) {
        super(host);
        setLayout(new MigLayout("wrap", "[grow]"));

        add(new JLabel(complexityIcon), "split, gapright 12");
        add(SwingLafUtils.emphasize(new JLabel(CpuMessages.getString("complexity.analysis.help.label"))), "wrap");
        add(SwingUtils.horizontalSeparator(), "gaptop 5, gapbottom 15, growx");
        // The href values in this HTML are keys, not addresses; the hyperlink listener below
        // passes each key to getLink.
        HtmlLabel label = new HtmlLabel(CpuMessages.getHtml("complexity.help",
                "<p>ZendeNo can help you to explore and validate the " +
                        "<a href=\"intro\">algorithmic complexities</a>, or the Big-O behavior of selected methods. " +
                        "To do that, you</p>" +
                        "<ul><li>Select a single method</li>" +
                        "<li>Configure a script that returns an integer value using the method parameters. " +
                        "This is the <tt>n</tt> in <tt>O(f(n))</tt> and a typical value would be the size of a collection</li>" +
                        "<li>Record complexity data around a particular use case</li></ul>" +
                        "<p>A bubble diagram then shows you the distribution of execution times vs. <tt>n</tt> as well as the best fit out of a number of " +
                        "<a href=\"complexities\">common complexities</a>.</p>"));
        // Only ACTIVATED (clicked) events open a page. A malformed address is printed and ignored,
        // while a key getLink does not know throws IllegalArgumentException out of the listener.
        label.addHyperlinkListener((e) -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    Util.showUrl(new URL(getLink(e.getDescription())));
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
            }
        });
        add(label, "growx");

        // Prefix label, button and suffix label share one row, so together they read as a single
        // sentence.
        add(new JLabel(CpuMessages.getString("complexity.start.config.prefix")), "newline para, split");
        configButton = createButton(getPage().getGraphView(), true);
        add(configButton, "gapleft unrel, gapright unrel");
        add(new JLabel(CpuMessages.getString("complexity.start.config.suffix")));
    }

    public ComplexityAnalysisPanel getPage() {
        return (ComplexityAnalysisPanel) super.getView();
    }

    /**
     * Intentionally empty: activation changes nothing on this panel.
     */
    @Override
    public void setActive(boolean active) {
    }

    /**
     * Maps exactly the two link keys used in the help HTML to fixed external addresses; any other
     * key throws.
     */
    public String getLink(String key) {
        switch (key) {
            case "intro":
                return "https://big-o-primer.example/2009/06/a-beginners-guide-to-big-o-notation/";
            case "complexities":
                return "http://bigocheatsheet.com/";
            default:
                throw new IllegalArgumentException(key);
        }
    }

    @Override
    public ViewPanel getView() {
        return getPage();
    }
}
