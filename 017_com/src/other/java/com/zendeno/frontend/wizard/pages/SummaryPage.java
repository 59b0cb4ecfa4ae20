/*
 * Final wizard page that shows a read-only styled summary document, with intro text that depends
 * on whether the context is a conversion, an integration or neither. Other code builds the
 * Document with the shared static attribute sets and passes it in through showSummary. In console
 * mode the page prints the intro and pages through the pane's plain text. Because canGoBack
 * returns false, earlier pages can't be revisited from here.
 */
package com.zendeno.frontend.wizard.pages;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.wizard.integration.WizardContext;
import com.zendeno.frontend.wizard.integration.WizardPage;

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

public class SummaryPage extends WizardPage {

    /**
     * Public and static so code building the summary Document can style text to match. The plain
     * and bold sets copy the default JLabel font family and size; the monospaced set changes only
     * the family and the bold flag.
     */
    public static final MutableAttributeSet plainAttributes, boldAttributes, monospacedAttributes;

    /**
     * Zero-size rectangle at the origin, used to scroll the pane back to its top-left corner.
     */
    private static final Rectangle emptyRect = new Rectangle(0, 0, 0, 0);
    private final static String className;

    private JTextPane summaryPane;
    private JScrollPane scrollPane;

    private static final String summaryIntro = "Please check the summary below.\n";
    private static final String summaryIntroEnter = "Please check the summary below after hitting the enter key.\n";
    private static final String modifyingIntro = "The integration wizard has finished collecting all necessary information and is now about to execute the required modifications.\n\n";
    private static final String manualIntro = "The integration wizard has finished collecting all necessary information. In order to finish the integration, all actions outlined in the text area below have to be completed manually.\n\n";
    private static final String conversionIntro = "The conversion wizard has finished collecting all necessary information and is now about to execute the required actions.\n\n";

    static {
        // A throwaway label is created only to read the look-and-feel's default label font.
        final JLabel tempLabel = new JLabel();
        Font labelFont = tempLabel.getFont();

        plainAttributes = new SimpleAttributeSet();
        StyleConstants.setFontFamily(plainAttributes, labelFont.getFamily());
        StyleConstants.setFontSize(plainAttributes, labelFont.getSize());
        StyleConstants.setBold(plainAttributes, false);

        boldAttributes = new SimpleAttributeSet();
        StyleConstants.setFontFamily(boldAttributes, labelFont.getFamily());
        StyleConstants.setFontSize(boldAttributes, labelFont.getSize());
        StyleConstants.setBold(boldAttributes, true);

        monospacedAttributes = new SimpleAttributeSet();
        StyleConstants.setFontFamily(monospacedAttributes, "Monospaced");
        StyleConstants.setBold(monospacedAttributes, false);

        className = SummaryPage.class.getName();
    }

    public SummaryPage(WizardContext context) {
        super(context, className);
        initialize();
    }

    /**
     * Replaces the whole document. Resetting the caret to 0 and scrolling to the empty rectangle
     * makes a long summary open at its start rather than where the caret last was.
     */
    public void showSummary(Document doc) {
        summaryPane.setDocument(doc);
        summaryPane.setCaretPosition(0);
        summaryPane.scrollRectToVisible(emptyRect);
    }

    @Override
    protected String getTitle() {
        WizardContext context = getContext();
        if (context.isConversion()) {
            return "Check required actions";
        } else if (context.isIntegration()) {
            return "Perform required modifications";
        } else {
            return "Check required modifications";
        }
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        summaryPane = new JTextPane();
        summaryPane.setEditable(false);
        // Matches the page background so the read-only pane reads as page text rather than an
        // input field.
        summaryPane.setBackground(getBackground());
        scrollPane = new JScrollPane(summaryPane);
    }

    @Override
    protected void layoutComponents(GridBagConstraints gc) {
        addDescription(getIntroText() + summaryIntro, gc);

        // Gives the scroll pane all the spare vertical space, so the summary grows with the
        // dialog.
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;
        add(scrollPane, gc);
        gc.gridy++;
    }

    private String getIntroText() {
        WizardContext context = getContext();
        // Conversion is tested first, then integration; a context that is neither gets the text
        // about the wizard executing the modifications.
        if (context.isConversion()) {
            return conversionIntro;
        } else if (context.isIntegration()) {
            return manualIntro;
        } else {
            return modifyingIntro;
        }
    }

    @Override
    protected boolean canGoBack() {
        return false;
    }

    @Override
    public String getActionName() {
        WizardContext context = getContext();
        if (context.isConversion()) {
            return "Check actions";
        } else if (context.isIntegration()) {
            return "Perform modifications";
        } else {
            return "Check modifications";
        }
    }

    @Override
    public boolean runInConsole(Console console) throws UserCanceledException {
        console.println();
        printDescription(getIntroText() + summaryIntroEnter, console);

        console.waitForEnter();
        console.println();
        // Reads the pane's plain text, so showSummary must have set the document before this runs.
        // The first waitForEnter holds the text back until the user has read the intro that asks
        // for the enter key.
        console.more(summaryPane.getText());
        console.waitForEnter();

        return true;
    }
}
