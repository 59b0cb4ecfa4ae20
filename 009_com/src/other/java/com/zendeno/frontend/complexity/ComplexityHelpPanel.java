/*
 * Help card for complexity analysis: an icon and bold title, an HTML explanation whose two links
 * open external pages, and a sentence with the view's record toggle embedded as a button. Link
 * names in the HTML are resolved to addresses by getHelpUrl when clicked.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.HtmlPane;
import com.install4j.api.Util;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.statistics.ToolbarPanel;
import com.zendeno.frontend.stacktrace.ViewPanel;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class ComplexityHelpPanel extends ToolbarPanel<MainFrame>
{
    /**
     * Loaded once per class and shared by every panel instance.
     */
    private static final Icon ICON = Resources.getIcon("complexity_graph_32.png");
    private JButton configButton;

    public ComplexityHelpPanel(ComplexityView tab) {
        super(tab);
        setLayout(new MigLayout("wrap", "[grow]"));

        add(new JLabel(ICON), "split, gapright 12");
        add(EdtRunner.makeBold(new JLabel(CpuMessages.getString("complexity.analysis.help.label"))), "wrap");

        // Passed along with the message key to getHtml. Its two href values are link names for
        // getHelpUrl, not addresses.
        String htmlIndent = "<p>ZendeNo can help you to explore and validate the " +
                "<a href=\"intro\">algorithmic complexities</a>, or the Big-O behavior of selected methods. To do that, you</p>" +
                "<ul>" +
                     "<li>Select a single method</li>" +
                     "<li>Configure a script that returns an integer value using the method parameters. This is the <tt>n</tt> in <tt>O(f(n))</tt> and a typical value would be the size of a collection</li>" +
                     "<li>Record complexity data around a particular use case</li>" +
                 "</ul>" +
                "<p>A bubble diagram then shows you the distribution of execution times vs. <tt>n</tt> as well as the best fit out of a number of <a href=\"complexities\">common complexities</a>." +
                 "</p>";
        add(EdtRunner.createSeparator(), "gaptop 5, gapbottom 15, growx");

        HtmlPane helpPane = new HtmlPane(CpuMessages.getHtml("complexity.help", htmlIndent));
        helpPane.addHyperlinkListener(e -> {
            // Only activation (a click) is handled; hover enter and exit events are ignored.
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
                return;
            try
            {
                // The description is the href text, for example "intro", which getHelpUrl maps to
                // a full address before it becomes a URL.
                java.net.URI uri = new URI(getHelpUrl(e.getDescription()));
                Util.showUrl(uri.toURL());
            }
            catch (MalformedURLException | URISyntaxException ex)
            {
                // Syntax errors are only printed, and the click then has no other effect.
                ex.printStackTrace();
            }
        });
        add(helpPane, "growx");

        // The message holds a "*" token. The text before it, the button and the text after it are
        // laid out in one row, so the button appears inside the sentence.
        String s = CpuMessages.getString("complexity.start.config.label", new Object[]{"*"});
        add(new JLabel(CalculatePanel.getTextBeforeToken(s)), "newline para, split");
        // The button uses the same toggle action that the view puts on its toolbar and status bar.
        configButton = createButton(getComplexityTab().getRecordToggle(), true);
        add(configButton, "gapleft unrel, gapright unrel");
        add(new JLabel(CalculatePanel.getTextAfterToken(s)));
    }

    public ComplexityView getComplexityTab() {
        return (ComplexityView)super.getViewPanel();
    }

    @Override
    public void setCalculateEnabled(boolean enabled) {
    }

    // Maps the link targets of the help text to external pages
    public String getHelpUrl(String ref) {
        String url;
        // Only "intro" and "complexities" are known. Any other name throws
        // IllegalArgumentException, which the hyperlink listener does not catch.
        switch (ref) {
            case "intro":
                url = "https://complexity-notes.example/2009/06/a-beginners-guide-to-big-o-notation/";
                break;
            case "complexities":
                url = "https://www.bigocheatsheet.com//";
                break;
            default:
                throw new IllegalArgumentException(ref);
        }

        return url;
    }

    @Override
    public ViewPanel getViewPanel() {
        return getComplexityTab();
    }
}
