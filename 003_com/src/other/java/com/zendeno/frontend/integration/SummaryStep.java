/*
 * Builds the last wizard screen, which shows a read-only text document listing the modifications
 * or actions. The intro text, title and index name depend on whether the wizard is converting a
 * session, has the converter enabled, or neither. setDocument swaps in the content and scrolls
 * back to the top. printSummary shows the same text on a console, paged, with pauses for Enter.
 * The static attribute sets give normal, bold and monospaced styles for building such documents.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.ScrollPanel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;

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

public class SummaryStep extends WizardScreen {
  /**
   * The normal and bold styles copy the family and size of the default JLabel font; monoStyle sets
   * only the family and leaves the size unset.
   */
  public static final MutableAttributeSet normalStyle, boldStyle, monoStyle;

  /**
   * A zero-size rectangle at the origin; passing it to scrollRectToVisible scrolls the view to the
   * top-left corner.
   */
  private static final Rectangle zeroRect = new Rectangle(0, 0, 0, 0);

  static {
    // Read once when the class loads, so the styles keep the font that the look and feel gave a
    // label at that moment.
    Font font = new JLabel().getFont();

    normalStyle = new SimpleAttributeSet();
    StyleConstants.setFontFamily(normalStyle, font.getFamily());
    StyleConstants.setFontSize(normalStyle, font.getSize());
    StyleConstants.setBold(normalStyle, false);

    boldStyle = new SimpleAttributeSet();
    StyleConstants.setFontFamily(boldStyle, font.getFamily());
    StyleConstants.setFontSize(boldStyle, font.getSize());
    StyleConstants.setBold(boldStyle, true);

    monoStyle = new SimpleAttributeSet();
    StyleConstants.setFontFamily(monoStyle, "Monospaced");
    StyleConstants.setBold(monoStyle, false);
  }

  private static final String className = SummaryStep.class.getName();

  private JTextPane textPane;
  private ScrollPanel scrollPane;

  private static final String summaryHeader = FrontendMessages.getText("integration.wizard.info.text.summary",
      "Please check the summary below.\n");
  private static final String consoleSummaryHeader = FrontendMessages.getText("integration.wizard.console.info.text.summary",
      "Please check the summary below after hitting the enter key.\n");

  private static final String integrationText =
      FrontendMessages.getText("integration.wizard.info.text.integration",
      "The integration wizard has finished collecting all necessary information and is now about to execute the required " +
      "modifications.\n\n");

  private static final String manualText =
      FrontendMessages.getText("integration.wizard.info.text.manual", "The integration wizard has finished collecting all necessary information. " +
          "To finish the integration, all actions outlined in the text area below have to be completed manually.\n\n");

  private static final String conversionText =
      FrontendMessages.getText("integration.wizard.info.text.conversion",
      "The conversion wizard has finished collecting all necessary information and is now about to execute " +
      "the required actions.\n\n");

  public SummaryStep(SetupWizard wizard) {
    super(wizard, className);
    init();
  }

  public void setDocument(Document document) {
    textPane.setDocument(document);
    // Moving the caret and scrolling to the origin together make a new document start at its first
    // line instead of the previous scroll position.
    textPane.setCaretPosition(0);
    textPane.scrollRectToVisible(zeroRect);
  }

  @Override
  protected String getTitle() {
    SetupWizard wizard = getWizard();
    if (wizard.isSessionConversion()) {
      return FrontendMessages.getMessage("check.required.actions.label");
    } else if (wizard.isConverterEnabled()) {
      return FrontendMessages.getMessage("perform.required.modifications.label");
    } else {
      return FrontendMessages.getMessage("check.required.modifications.label");
    }
  }

  @Override
  protected void initComponents() {
    super.initComponents();

    textPane = new JTextPane();
    textPane.setEditable(false);
    // Takes the screen's background so the read-only pane blends into the panel.
    textPane.setBackground(getBackground());
    scrollPane = new ScrollPanel(textPane);
  }

  @Override
  public JPanel createPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
    // For example, in the plain integration case the label shows integrationText, which ends in a
    // blank line, followed by summaryHeader.
    panel.add(new MultiLineLabel(getSummaryText() + summaryHeader), "growx");
    panel.add(scrollPane, "grow");

    return panel;
  }

  /**
   * Uses the same branch order as getTitle and getScreenName, so session conversion wins even when
   * the converter is also enabled.
   */
  private String getSummaryText() {
    SetupWizard wizard = getWizard();
    if (wizard.isSessionConversion()) {
      return conversionText;
    } else if (wizard.isConverterEnabled()) {
      return manualText;
    } else {
      return integrationText;
    }
  }

  @Override
  public String getScreenName() {
    SetupWizard wizard = getWizard();
    if (wizard.isSessionConversion()) {
      return FrontendMessages.getMessage("check.actions.index.label");
    } else if (wizard.isConverterEnabled()) {
      return FrontendMessages.getMessage("perform.modifications.index.label");
    } else {
      return FrontendMessages.getMessage("check.modifications.index.label");
    }
  }

  @Override
  public boolean printSummary(Console console) throws UserCanceledException {
    console.println();
    // Uses the console header, which tells the user to press Enter before the summary appears.
    printMessage(getSummaryText() + consoleSummaryHeader, console);

    // The first wait matches that header; the second comes after the paged text so the user can
    // read the end before moving on.
    console.waitForEnter();
    console.println();
    // getText returns the document's plain text, so the styles are lost on the console.
    console.more(textPane.getText());

    console.waitForEnter();

    return true;
  }
}
