/*
 * Last page of the integration wizard, showing a read-only styled document that summarises what
 * will be done or what the user must do by hand. The title, index label and intro text each pick
 * one of three wordings in the same order: requiresActions first, then requiresModifications,
 * otherwise the plain integration case. The document arrives from outside through showDocument,
 * and runConsole pages its plain text. showDocument must therefore be called before the console
 * run for it to show more than the pane's empty default document.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.ScrollWrapper;
import com.welneria.framework.gui.WrappedLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;

import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.miginfocom.swing.MigLayout;

public class SummaryWizardPage extends WizardPage {

    /**
     * Shared mutable attribute sets for building the summary document. Plain and bold copy the
     * family and size of a default JLabel font, while the monospace style sets no size.
     */
    public static final MutableAttributeSet PLAIN_STYLE;
    public static final MutableAttributeSet BOLD_STYLE;
    public static final MutableAttributeSet MONOSPACE_STYLE;

    /**
     * Scrolling to this zero-size rectangle at the origin brings the pane back to its top.
     */
    private static final Rectangle EMPTY_RECT = new Rectangle(0, 0, 0, 0);

    private static final String CLASS_NAME = SummaryWizardPage.class.getName();

    static {
        // Read once when the class loads; the styles keep this family and size afterwards.
        Font defaultFont = new JLabel().getFont();
        PLAIN_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(PLAIN_STYLE, defaultFont.getFamily());
        StyleConstants.setFontSize(PLAIN_STYLE, defaultFont.getSize());
        StyleConstants.setBold(PLAIN_STYLE, false);
        BOLD_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(BOLD_STYLE, defaultFont.getFamily());
        StyleConstants.setFontSize(BOLD_STYLE, defaultFont.getSize());
        StyleConstants.setBold(BOLD_STYLE, true);
        MONOSPACE_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(MONOSPACE_STYLE, "Monospaced");
        StyleConstants.setBold(MONOSPACE_STYLE, false);
    }

    private JTextPane textPane;
    private ScrollWrapper scrollPane;

    public SummaryWizardPage(WizardContext context) {
        super(context, CLASS_NAME);
        build();
    }

    /**
     * Replaces the document and moves both caret and view to the start, so a new summary does not
     * open scrolled to where the previous one was left.
     */
    public void showDocument(Document doc) {
        textPane.setDocument(doc);
        textPane.setCaretPosition(0);
        textPane.scrollRectToVisible(EMPTY_RECT);
    }

    @Override
    protected String getTitle() {
        WizardContext context = getContext();
        if (context.requiresActions())
            return FrontendMessages.getMessage("check.required.actions.label");
        else if (context.requiresModifications())
            return FrontendMessages.getMessage("perform.required.modifications.label");
        else
            return FrontendMessages.getMessage("check.required.modifications.label");
    }

    @Override
    protected void buildUi() {
        super.buildUi();

        textPane = new JTextPane();
        textPane.setEditable(false);
        // Matches the page background so the read-only text reads as part of the page.
        textPane.setBackground(getBackground());
        scrollPane = new ScrollWrapper(textPane);
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        // The intro is chosen when the panel is built, so it reflects the context state at that
        // moment.
        panel.add(new WrappedLabel(getActiveText() + SUMMARY_TEXT), "growx");
        panel.add(scrollPane, "grow");
        return panel;
    }

    private String getActiveText() {
        WizardContext context = getContext();
        if (context.requiresActions())
            return CONVERSION_TEXT;
        else if (context.requiresModifications())
            return MANUAL_TEXT;
        else
            return INTEGRATION_TEXT;
    }

    @Override
    public String getIndexLabel() {
        WizardContext context = getContext();
        if (context.requiresActions())
            return FrontendMessages.getMessage("check.actions.index.label");
        else if (context.requiresModifications())
            return FrontendMessages.getMessage("perform.modifications.index.label");
        else
            return FrontendMessages.getMessage("check.modifications.index.label");
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        // Prints the intro with a hint to press enter and waits, then pages the pane's plain text
        // with more and waits again before returning true.
        console.println();
        printText(getActiveText() + CONSOLE_SUMMARY_TEXT, console);
        console.waitForEnter();
        console.println();
        console.more(textPane.getText());
        console.waitForEnter();

        return true;
    }

    /**
     * These constants are initialized when the class loads, before any instance exists, so
     * getActiveText and buildPanel can use them even though they are declared below.
     */
    private static final String SUMMARY_TEXT = FrontendMessages.getText("integration.wizard.info.text.summary",
            "Please check the summary below.\n");

    private static final String CONSOLE_SUMMARY_TEXT = FrontendMessages.getText("integration.wizard.console.info.text.summary",
            "Please check the summary below after hitting the enter key.\n");

    private static final String INTEGRATION_TEXT = FrontendMessages.getText("integration.wizard.info.text.integration",
            "The integration wizard has finished collecting all necessary information and is now about to execute the required modifications.\n\n");

    private static final String MANUAL_TEXT = FrontendMessages.getText("integration.wizard.info.text.manual",
            "The integration wizard has finished collecting all necessary information. In order to finish the integration, all actions outlined in the text area below have to be completed manually.\n\n");

    private static final String CONVERSION_TEXT = FrontendMessages.getText("integration.wizard.info.text.conversion",
            "The conversion wizard has finished collecting all necessary information and is now about to execute the required actions.\n\n");
}
