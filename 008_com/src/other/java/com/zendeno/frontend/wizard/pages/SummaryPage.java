/*
 * Final wizard page that shows, as styled text, the changes or actions the wizard will perform or
 * that the user must carry out. The caller supplies the content through showSummary as a document.
 * The title, description and intro each depend on the context, which is tested first for
 * conversion, then for manual integration, and otherwise treated as an automatic modification. In
 * console mode the same intro is printed and the pane's text is paged.
 */
package com.zendeno.frontend.wizard.pages;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.wizard.WizardContext;
import com.zendeno.frontend.integration.wizard.WizardPage;
import com.sylanex.widgets.WrappingText;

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

/**
 * Wizard page that shows a summary of the wizard's actions.
 */
public class SummaryPage extends WizardPage {
    /**
     * Public attribute sets based on the default label font; monoStyle sets only the font family
     * and boldness, not a size.
     */
    public static final MutableAttributeSet plainStyle, boldStyle, monoStyle;
    private static final Rectangle zeroRect = new Rectangle(0, 0, 0, 0);
    private static final String className = SummaryPage.class.getName();

    static {
        // Read once, at class initialization, from a fresh JLabel, so the styles follow the look
        // and feel active at that moment.
        Font font = new JLabel().getFont();
        plainStyle = new SimpleAttributeSet();
        StyleConstants.setFontFamily(plainStyle, font.getFamily());
        StyleConstants.setFontSize(plainStyle, font.getSize());
        StyleConstants.setBold(plainStyle, false);

        boldStyle = new SimpleAttributeSet();
        StyleConstants.setFontFamily(boldStyle, font.getFamily());
        StyleConstants.setFontSize(boldStyle, font.getSize());
        StyleConstants.setBold(boldStyle, true);

        monoStyle = new SimpleAttributeSet();
        StyleConstants.setFontFamily(monoStyle, "Monospaced");
        StyleConstants.setBold(monoStyle, false);
    }

    private JTextPane summaryPane;
    private JScrollPane scrollPane;

    private static final String summaryHint = "Please check the summary below.\n";
    private static final String summaryHintEnter = "Please check the summary below after hitting the enter key.\n";
    private static final String modifyIntro = "The integration wizard has finished collecting all necessary information and is now about to execute the required modifications.\n\n";
    private static final String manualIntro = "The integration wizard has finished collecting all necessary information. In order to " +
            "finish the integration, all actions outlined in the text area below have to be completed manually.\n\n";
    private static final String conversionIntro = "The conversion wizard has finished collecting all necessary information and is now about to execute the required actions.\n\n";

    public SummaryPage(WizardContext context) {
        super(context, className);
        initialize();
    }

    /**
     * Replaces the pane's document and moves the caret and the viewport to the origin, so a long
     * summary is shown from its first line.
     */
    public void showSummary(Document doc) {
        summaryPane.setDocument(doc);
        summaryPane.setCaretPosition(0);
        summaryPane.scrollRectToVisible(zeroRect);
    }

    @Override
    protected String getDescription() {
        WizardContext context = getContext();
        // Conversion is tested before manual, so a context that is both reports "Check required
        // actions"; getTitle and getIntroText use the same order.
        return context.isConversion() ? "Check required actions" :
                context.isManual() ? "Perform required modifications" : "Check required modifications";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        summaryPane = new JTextPane();
        summaryPane.setEditable(false);
        // Read-only and painted with the page's background colour.
        summaryPane.setBackground(getBackground());
        scrollPane = new JScrollPane(summaryPane);
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        // The GUI hint asks the user to check the summary directly; the console variant used in
        // runConsole asks them to press Enter first.
        panel.add(new WrappingText(getIntroText() + summaryHint), "growx");
        panel.add(scrollPane, "grow");
        return panel;
    }

    private String getIntroText() {
        WizardContext context = getContext();
        return context.isConversion() ? conversionIntro :
                context.isManual() ? manualIntro : modifyIntro;
    }

    @Override
    public String getTitle() {
        WizardContext context = getContext();
        return context.isConversion() ? "Check actions" :
                context.isManual() ? "Perform modifications" : "Check modifications";
    }

    /**
     * Prints the intro, waits for Enter, pages the pane's current text with console.more and waits
     * again. The text comes from the last document passed to showSummary, and the method always
     * returns true.
     */
    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println();

        printText(getIntroText() + summaryHintEnter, console);
        console.waitForEnter();

        console.println();
        console.more(summaryPane.getText());
        console.waitForEnter();
        return true;
    }
}
