/*
 * Shows the introductory page of the complexity view: a heading with an icon, an HTML explanation
 * with two links, and a button that starts the setup. Link keys in the HTML are mapped to
 * addresses by resolveLink and opened in the system browser. The owning ComplexityTab, passed to
 * super(tab), is both the source of the button's recording control and the panel's updatable.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.install4j.api.Util;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.ui.widgets.panels.PanelBase;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class ComplexityIntroPanel extends PanelBase<SessionFrame>
{
    private static final Icon complexityIcon = IconLoader.getIcon("complexity_graph_32.png");

    private JButton startButton;

    public ComplexityIntroPanel(ComplexityTab tab) {
        super(tab);
        setLayout(new MigLayout("wrap", "[grow]"));
        add(new JLabel(complexityIcon), "split, gapright 12");
        add(SwingLafUtils.makeTransparentIfStyled(new JLabel("Complexity analysis of single methods")), "wrap");
        add(SwingLafUtils.newSeparator(), "gaptop 5, gapbottom 15, growx");
        HtmlTextPane introText = new HtmlTextPane("" +
        		"ZendeNo can help you to explore and validate the <a href=\"intro\">algorithmic complexities</a>, " +
        		"or the Big-O behavior of selected methods. To do that, you<br/><br/>" +
        		"<table border=0><tr><td valign=top>&bull;</td><td>Select a single method</td></tr>" +
        		"<tr><td valign=top>&bull;</td><td>Configure a script that returns an integer value using the method parameters. This is the <tt>n</tt> in <tt>O(f(n))</tt> and a typical value would be the size of a collection</td></tr>" +
        		"<tr><td valign=top>&bull;</td><td>Record complexity data around a particular use case</td></tr></table><br/>" +
        		"A bubble diagram then shows you the distribution of execution times vs. <tt>n</tt> as well as the best fit " +
                "out of a number of <a href=\"complexities\">common complexities</a>.");
        // Only activation opens a link, so hover enter and exit events are ignored. The href
        // values are keys, not addresses. resolveLink throws IllegalArgumentException for any
        // other key, and that exception is not caught here.
        introText.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    Util.showUrl(new URL(resolveLink(e.getDescription())));
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        });
        add(introText, "growx");
        add(new JLabel("To get started, press "), "newline para, split");
        // The button is built from the owning tab's recording control rather than from a new
        // action of its own.
        startButton = createButton(getOwner().getRecordingControl(), true);
        add(startButton);
        add(new JLabel(" in order to set up the configuration"));
    }

    public ComplexityTab getOwner() {
        return (ComplexityTab) super.getUpdatable();
    }

    @Override
    public void setBusy(boolean busy) {
    }

    /**
     * Maps each link key used in the intro HTML to an external address, so any new link added to
     * the text needs a matching case here.
     */
    public String resolveLink(String link) {
        switch (link) {
            case "intro":
                return "https://big-o-primer.example/beginners-guide/";
            case "complexities":
                return "http://bigocheatsheet.com/";
            default:
                throw new IllegalArgumentException(link);
        }
    }

    /**
     * Returns the owning tab, the same object that getOwner casts from the base class.
     */
    @Override
    public AutoUpdatable getUpdatable() {
        return getOwner();
    }
}
