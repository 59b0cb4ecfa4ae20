/*
 * Final summary page: shows a read-only styled document describing what the integration or
 * conversion will do, with an intro paragraph and a title chosen by the context's mode. Callers
 * hand in the document through showDocument, possibly built with the public attribute sets defined
 * here. In console mode the same intro is printed, the user presses Enter, and the pane's plain
 * text is paged out.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.PlainTextArea;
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

public class ConsoleSummaryPage extends WizardPage {
  /**
   * Attribute sets for callers building summary documents. The normal and bold sets take family
   * and size from the default JLabel font; the monospace set only sets its family and turns bold
   * off, leaving the size unset.
   */
  public static final MutableAttributeSet normalStyle;
  public static final MutableAttributeSet boldStyle;
  public static final MutableAttributeSet monospaceStyle;
  /**
   * Zero-size rectangle at the origin, used to scroll the pane back to the top.
   */
  private static final Rectangle ORIGIN_RECT = new Rectangle(0, 0, 0, 0);

  static {
    Font font = new JLabel().getFont();
    normalStyle = new SimpleAttributeSet();
    StyleConstants.setFontFamily(normalStyle, font.getFamily());
    StyleConstants.setFontSize(normalStyle, font.getSize());
    StyleConstants.setBold(normalStyle, false);

    boldStyle = new SimpleAttributeSet();
    StyleConstants.setFontFamily(boldStyle, font.getFamily());
    StyleConstants.setFontSize(boldStyle, font.getSize());
    StyleConstants.setBold(boldStyle, true);

    monospaceStyle = new SimpleAttributeSet();
    StyleConstants.setFontFamily(monospaceStyle, "Monospaced");
    StyleConstants.setBold(monospaceStyle, false);
  }

  private static final String pageId = ConsoleSummaryPage.class.getName();
  private JTextPane textPane;
  private JScrollPane scrollPane;
  private static final String SUMMARY_PROMPT = "Please check the summary below.\n";
  private static final String SUMMARY_PROMPT_ENTER = "Please check the summary below after hitting the enter key.\n";
  private static final String INTEGRATION_MODIFY_TEXT = "The integration wizard has finished collecting all necessary information and is now about to execute the required modifications.\n\n";
  private static final String INTEGRATION_MANUAL_TEXT = "The integration wizard has finished collecting all necessary information. In order to finish the integration, all actions outlined in the text area below have to be completed manually.\n\n";
  private static final String CONVERSION_TEXT = "The conversion wizard has finished collecting all necessary information and is now about to execute the required actions.\n\n";

  public ConsoleSummaryPage(WizardContext context) {
    super(context, pageId);
    initPage();
  }

  /**
   * Resetting the caret and scrolling after replacing the document makes a new summary start at
   * its first line rather than at a position left over from the previous one.
   */
  public void showDocument(Document document) {
    textPane.setDocument(document);
    textPane.setCaretPosition(0);
    textPane.scrollRectToVisible(ORIGIN_RECT);
  }

  protected String getTitle() {
    WizardContext context = getContext();
    // Check mode is tested first, so it wins if both flags are set; getSummaryPrefix and
    // getActionLabel use the same order.
    if (context.isCheckMode()) return "Check required actions";
    if (context.isPerformMode()) return "Perform required modifications";
    return "Check required modifications";
  }

  protected void createComponents() {
    super.createComponents();
    textPane = new JTextPane();
    textPane.setEditable(false);
    // Matching the page background makes the read-only pane read as page text rather than as an
    // input field.
    textPane.setBackground(getBackground());
    scrollPane = new JScrollPane(textPane);
  }

  public JPanel createPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
    panel.add(new PlainTextArea(getSummaryPrefix() + SUMMARY_PROMPT), "growx");
    panel.add(scrollPane, "grow");

    return panel;
  }

  /**
   * Check mode gives the conversion text, perform mode the manual-actions text, and any other mode
   * the about-to-modify text.
   */
  private String getSummaryPrefix() {
    WizardContext context = getContext();
    if (context.isCheckMode()) return CONVERSION_TEXT;
    if (context.isPerformMode()) return INTEGRATION_MANUAL_TEXT;
    return INTEGRATION_MODIFY_TEXT;
  }

  public String getActionLabel() {
    WizardContext context = getContext();
    if (context.isCheckMode()) return "Check actions";
    if (context.isPerformMode()) return "Perform modifications";
    return "Check modifications";
  }

  /**
   * Prints the intro plus the Enter prompt, waits, then pages the pane's plain text, so the
   * document must already be set through showDocument. The second wait keeps the summary up until
   * the user confirms.
   */
  public boolean runConsole(Console console) throws UserCanceledException {
    console.println();
    printText(getSummaryPrefix() + SUMMARY_PROMPT_ENTER, console);
    console.waitForEnter();
    console.println();
    console.more(textPane.getText());
    console.waitForEnter();
    return true;
  }
}
