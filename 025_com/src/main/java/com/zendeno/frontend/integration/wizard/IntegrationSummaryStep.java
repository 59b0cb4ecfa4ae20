/*
 * Final wizard page: shows the collected summary in a read-only text pane and, in console mode,
 * prints it page by page. The heading, the index label and the intro text are each chosen from the
 * same two wizard flags in the same order: required actions first, then modifications, otherwise
 * the default. Callers put content into the pane through showDocument, and runConsole prints
 * whatever text the pane then holds. The public attribute sets are created once when the class
 * loads and are shared by all instances.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.TextScrollPane;
import com.welneria.framework.gui.HtmlTextPane;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.core.IntegrationStep;
import com.zendeno.frontend.integration.core.IntegrationWizard;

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

public class IntegrationSummaryStep extends IntegrationStep
{
    /**
     * PLAIN_STYLE and BOLD_STYLE copy the family and size of the default label font and differ
     * only in weight. MONO_STYLE sets only a monospaced family and plain weight, leaving the size
     * unset.
     */
    public static final MutableAttributeSet PLAIN_STYLE;
    public static final MutableAttributeSet BOLD_STYLE;
    public static final MutableAttributeSet MONO_STYLE;

    /**
     * This is a zero-size rectangle at the origin, so scrolling it into view moves the pane to its
     * top left.
     */
    private static final Rectangle EMPTY_RECT = new Rectangle(0, 0, 0, 0);

    private static final String CLASS_NAME;

    private JTextPane textPane;
    private TextScrollPane scrollPane;
    private static final String SUMMARY_TEXT;
    private static final String CONSOLE_SUMMARY_TEXT;
    private static final String INTEGRATION_TEXT;
    private static final String MANUAL_TEXT;
    private static final String CONVERSION_TEXT;

    static {
        // A new JLabel carries the default font of the look and feel that is active when this
        // class first loads. A later change of look and feel does not update these styles.
        Font defaultFont = new JLabel().getFont();
        PLAIN_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(PLAIN_STYLE, defaultFont.getFamily());
        StyleConstants.setFontSize(PLAIN_STYLE, defaultFont.getSize());
        StyleConstants.setBold(PLAIN_STYLE, false);

        BOLD_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(BOLD_STYLE, defaultFont.getFamily());
        StyleConstants.setFontSize(BOLD_STYLE, defaultFont.getSize());
        StyleConstants.setBold(BOLD_STYLE, true);

        MONO_STYLE = new SimpleAttributeSet();
        StyleConstants.setFontFamily(MONO_STYLE, "Monospaced");
        StyleConstants.setBold(MONO_STYLE, false);

        CLASS_NAME = IntegrationSummaryStep.class.getName();

        SUMMARY_TEXT = FrontendMessages.getText("integration.wizard.info.text.summary",
                                               "Please check the summary below.\n");

        CONSOLE_SUMMARY_TEXT = FrontendMessages.getText("integration.wizard.console.info.text.summary",
                                               "Please check the summary below after hitting the enter key.\n");

        INTEGRATION_TEXT = FrontendMessages.getText("integration.wizard.info.text.integration",
                                                   "The integration wizard has finished collecting all necessary information and is now about to execute the required modifications.\n\n");

        MANUAL_TEXT = FrontendMessages.getText("integration.wizard.info.text.manual",
                                              "The integration wizard has finished collecting all necessary information. In order to finish the integration, all actions outlined in the text area below have to be completed manually.\n\n");

        CONVERSION_TEXT = FrontendMessages.getText("integration.wizard.info.text.conversion",
            "The conversion wizard has finished collecting all necessary information and is now about to execute the required actions.\n\n");
    }

    public IntegrationSummaryStep(IntegrationWizard wizard)
    {
        super(wizard, CLASS_NAME);
        initialize();
    }

    public void showDocument(Document document)
    {
        // The caret reset and the scroll run after setDocument, so a long new summary opens at its
        // first line rather than at the old scroll position.
        textPane.setDocument(document);
        textPane.setCaretPosition(0);
        textPane.scrollRectToVisible(EMPTY_RECT);
    }

    @Override
    protected String getTitle()
    {
        IntegrationWizard wizard = getWizard();
        if (wizard.hasRequiredActions()) {
            return FrontendMessages.getMessage("check.required.actions.label");
        } else if (wizard.hasModifications()) {
            return FrontendMessages.getMessage("perform.required.modifications.label");
        } else {
            return FrontendMessages.getMessage("check.required.modifications.label");
        }
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        textPane = new JTextPane();
        textPane.setEditable(false);
        // The pane takes the step's background so the read-only text blends into the page.
        textPane.setBackground(getBackground());
        scrollPane = new TextScrollPane(textPane);
    }

    @Override
    public JPanel buildPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        // The intro text is fixed when the panel is built, so it reflects the wizard flags as they
        // stand at that moment.
        panel.add(new HtmlTextPane(getInfoText() + SUMMARY_TEXT), "growx");
        panel.add(scrollPane, "grow");
        return panel;
    }

    private String getInfoText()
    {
        IntegrationWizard wizard = getWizard();
        // Required actions take precedence: a wizard that has both required actions and
        // modifications shows CONVERSION_TEXT.
        if (wizard.hasRequiredActions()) {
            return CONVERSION_TEXT;
        } else if (wizard.hasModifications()) {
            return MANUAL_TEXT;
        } else {
            return INTEGRATION_TEXT;
        }
    }

    @Override
    public String getIndexLabel()
    {
        IntegrationWizard wizard = getWizard();
        if (wizard.hasRequiredActions()) {
            return FrontendMessages.getMessage("check.actions.index.label");
        } else if (wizard.hasModifications()) {
            return FrontendMessages.getMessage("perform.modifications.index.label");
        } else {
            return FrontendMessages.getMessage("check.modifications.index.label");
        }
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {

        console.println();
        printText(getInfoText()+CONSOLE_SUMMARY_TEXT, console);
        // The first pause holds the intro on screen, in line with CONSOLE_SUMMARY_TEXT asking the
        // user to press enter.
        console.waitForEnter();
        console.println();
        // The pane's plain text is paged to the console, so showDocument must already have filled
        // the pane. Otherwise the default empty document is shown.
        console.more(textPane.getText());
        console.waitForEnter();
        return true;
    }
}
