/*
 * Provides a wizard page that shows a read-only styled document in a scrolling text pane, under an
 * intro text. The title, label and intro text depend on the wizard state, and restricted is
 * checked before done in each of them. The static attribute sets are built once when the class
 * loads, and callers use them to style the documents they pass to showDocument. showDocument needs
 * textPane, which only createComponents assigns. isNextAllowed returns false in every state.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class DocumentStyles extends IntegrationItem {
    /**
     * Shared style sets that callers apply when building documents for this page; every page and
     * caller sees the same instances.
     */
    public static final MutableAttributeSet 
            PLAIN_STYLE,
            BOLD_STYLE,
            MONOSPACE_STYLE;

    /**
     * Empty rectangle at the origin; asking the pane to make it visible scrolls back to the
     * top-left corner.
     */
    private static final Rectangle ZERO_RECT = new Rectangle(0, 0, 0, 0);
    static {
        // A fresh JLabel supplies the default label font at class-load time, so plain and bold
        // text match ordinary labels; font changes made later do not reach these sets.
        JLabel label = new JLabel();
        Font font = label.getFont();

        PLAIN_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(PLAIN_STYLE, font.getFamily());
        StyleConstants.setFontSize(PLAIN_STYLE, font.getSize());
        StyleConstants.setBold(PLAIN_STYLE, false);

        BOLD_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(BOLD_STYLE, font.getFamily());
        StyleConstants.setFontSize(BOLD_STYLE, font.getSize());
        StyleConstants.setBold(BOLD_STYLE, true);

        // Only family and weight are set here, so monospaced runs get their size from other
        // attributes rather than from the label font.
        MONOSPACE_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(MONOSPACE_STYLE, "Monospaced");
        StyleConstants.setBold(MONOSPACE_STYLE, false);
    }
    private static final String className = DocumentStyles.class.getName();
    private JTextPane textPane;

    private JScrollPane scrollPane;

    private static final String SUMMARY_TEXT =
        "The integration wizard has finished collecting all necessary information and is now about to execute the required modifications.\n\n" +
        "Please check the summary below.\n";

    private static final String INSTRUCTIONS_TEXT =
        "The integration wizard has finished collecting all necessary information. In order to finish the integration, all actions outlined in the text area below have to be completed manually.\n\n" +
        "Please check the instructions below.\n";

    private static final String CONVERSION_SUMMARY_TEXT =
        "The conversion wizard has finished collecting all necessary information and is now about to execute the required actions.\n\n" +
        "Please check the summary below.\n";


    public DocumentStyles(WizardDialog wizard) {
        super(wizard, className);
        initPage();
    }

    /**
     * Resets the caret to 0 and then scrolls to the origin, so a newly shown document starts at
     * its top instead of keeping the old scroll position; offset 0 is valid even for an empty
     * document.
     */
    public void showDocument(Document document) {
        textPane.setDocument(document);
        textPane.setCaretPosition(0);
        textPane.scrollRectToVisible(ZERO_RECT);
    }

    /**
     * A wizard that is both restricted and done gets the restricted title, because that test comes
     * first.
     */
    protected String getTitle() {
        WizardDialog wizard = getWizard();
        if (wizard.isRestricted())
            return "Check required actions";
        if (wizard.isDone())
            return "Perform required modifications";
        return "Check required modifications";
    }

    protected void createComponents() {
        super.createComponents();
        textPane = new JTextPane();
        textPane.setEditable(false);
        // The pane takes the page background so the read-only text reads as part of the page.
        textPane.setBackground(getBackground());

        scrollPane = new JScrollPane(textPane);
    }

    protected void layoutComponents(GridBagConstraints c) {
        String text = getSummaryText();
        addDescription(text, c);

        // Weight 1 with fill BOTH gives the scroll pane all spare vertical space; the row is then
        // advanced for anything added below.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        add(scrollPane, c);
        c.gridy++;
    }

    /**
     * Same precedence as the title: restricted gives the conversion text, then done gives the
     * manual instructions, otherwise the summary.
     */
    private String getSummaryText() {
        WizardDialog wizard = getWizard();
        if (wizard.isRestricted())
            return CONVERSION_SUMMARY_TEXT;
        if (wizard.isDone())
            return INSTRUCTIONS_TEXT;
        return SUMMARY_TEXT;
    }

    /**
     * Returns false whatever the wizard state.
     */
    protected boolean isNextAllowed() {
        return false;
    }

    public String getLabel() {
        WizardDialog wizard = getWizard();
        if (wizard.isRestricted())
            return "Check actions";
        if (wizard.isDone())
            return "Perform modifications";
        return "Check modifications";
    }
}
