/*
 * Final wizard page that shows a styled summary document, with an introduction and title that
 * depend on whether the wizard is a conversion, a manual setup or an automatic integration. Other
 * classes build the document using the shared PLAIN, BOLD and MONOSPACE styles defined here, then
 * pass it to showDocument. The page itself only owns the read-only text pane and its scroll pane.
 * The console run prints the intro, then pages the same text pane contents.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.WrappingTextLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.miginfocom.swing.MigLayout;

public class SummaryStep extends WizardPage {
    /**
     * Built once in the static block from a default JLabel font, so summary text matches the label
     * font; MONOSPACE_STYLE sets a family but no size.
     */
    public static final MutableAttributeSet PLAIN_STYLE;
    public static final MutableAttributeSet BOLD_STYLE;
    public static final MutableAttributeSet MONOSPACE_STYLE;

    /**
     * A zero-size rectangle at the origin; asking the pane to show it scrolls the view back to the
     * top left.
     */
    private static final Rectangle EMPTY_RECT = new Rectangle(0, 0, 0, 0);

    private static final String CLASS_NAME = SummaryStep.class.getName();

    private JTextPane textPane;
    private JScrollPane scrollPane;

    private static final String SUMMARY_HINT = "Please check the summary below.\n";
    private static final String ENTER_HINT = "Please check the summary below after hitting the enter key.\n";

    private static final String MODIFY_INTRO =
        "The integration wizard has finished collecting all necessary information and " +
        "is now about to execute the required modifications.\n\n";

    private static final String MANUAL_INTRO =
        "The integration wizard has finished collecting all necessary information. " +
        "In order to finish the integration, all actions outlined in the text area " +
        "below have to be completed manually.\n\n";

    private static final String CONVERSION_INTRO =
        "The conversion wizard has finished collecting all necessary information " +
        "and is now about to execute the required actions.\n\n";


    static {
        // Family and size come from a default JLabel, so both proportional styles follow the
        // current look and feel's label font.
        Font font = new JLabel().getFont();
        PLAIN_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(PLAIN_STYLE, font.getFamily());
        StyleConstants.setFontSize(PLAIN_STYLE, font.getSize());
        StyleConstants.setBold(PLAIN_STYLE, false);
        BOLD_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(BOLD_STYLE, font.getFamily());
        StyleConstants.setFontSize(BOLD_STYLE, font.getSize());
        StyleConstants.setBold(BOLD_STYLE, true);
        MONOSPACE_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(MONOSPACE_STYLE, "Monospaced");
        StyleConstants.setBold(MONOSPACE_STYLE, false);
    }

    public SummaryStep(WizardContext ctx) {
        super(ctx, CLASS_NAME);
        setupGui();
    }

    public void showDocument(Document doc) {
        textPane.setDocument(doc);
        // Resetting the caret and scrolling to the empty rectangle show the start of a newly set
        // document instead of keeping the old scroll position.
        textPane.setCaretPosition(0);
        textPane.scrollRectToVisible(EMPTY_RECT);
    }

    @Override
    protected String getDescription() {
        WizardContext ctx = getContext();
        // Conversion is checked first, so it wins even when manual setup is also set; the title
        // and the intro test in the same order.
        if (ctx.isConversion()) {
            return "Check required actions";
        } else {
            return ctx.isManualSetup() ? "Perform required modifications" : "Check required modifications";
        }
    }

    @Override
    protected void initialize() {
        super.initialize();
        textPane = new JTextPane();
        textPane.setEditable(false);
        textPane.setBackground(getBackground());
        scrollPane = new JScrollPane(textPane);
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(new WrappingTextLabel(getSummaryIntro() + SUMMARY_HINT), "growx");
        panel.add(scrollPane, "grow");
        return panel;
    }

    private String getSummaryIntro() {
        WizardContext ctx = getContext();
        if (ctx.isConversion()) {
            return CONVERSION_INTRO;
        } else {
            // A manual setup gets the manual intro, and any other integration gets the modify
            // intro. The title and description follow the same branches.
            return ctx.isManualSetup() ? MANUAL_INTRO : MODIFY_INTRO;
        }
    }

    @Override
    public String getTitle() {
        WizardContext ctx = getContext();
        if (ctx.isConversion()) {
            return "Check actions";
        } else {
            return ctx.isManualSetup() ? "Perform modifications" : "Check modifications";
        }
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println();
        printText(getSummaryIntro() + ENTER_HINT, console);
        console.waitForEnter();
        console.println();
        // Pages the plain text, without styles, of whatever document showDocument last set; if
        // none was set, the pane's initial empty document is shown.
        console.more(textPane.getText());
        console.waitForEnter();
        return true;
    }
}
