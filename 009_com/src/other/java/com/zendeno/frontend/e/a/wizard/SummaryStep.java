/*
 * Shows a read-only text pane with a styled document passed to showDocument, below an intro text.
 * The title, index label and intro depend on the wizard mode: conversion is checked before manual,
 * and integration is the fallback. The public attribute sets give callers plain, bold and
 * monospaced styles based on the default label font. runConsole prints the intro and then pages
 * the pane's text.
 */
package com.zendeno.frontend.e.a.wizard;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.TextScrollPane;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.appserver.IntegrationWizard;
import com.zendeno.frontend.integration.appserver.WizardStep;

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

public class SummaryStep extends WizardStep {
  public static final MutableAttributeSet plainAttributes;
  public static final MutableAttributeSet boldAttributes;
  public static final MutableAttributeSet monoAttributes;

  static {
    // A throwaway JLabel supplies the default label font, whose family and size the plain and bold
    // sets copy.
    JLabel label = new JLabel();
    Font labelFont = label.getFont();

    plainAttributes = new SimpleAttributeSet();
    StyleConstants.setFontFamily(plainAttributes, labelFont.getFamily());
    StyleConstants.setFontSize(plainAttributes, labelFont.getSize());
    StyleConstants.setBold(plainAttributes, false);

    boldAttributes = new SimpleAttributeSet();
    StyleConstants.setFontFamily(boldAttributes, labelFont.getFamily());
    StyleConstants.setFontSize(boldAttributes, labelFont.getSize());
    StyleConstants.setBold(boldAttributes, true);

    monoAttributes = new SimpleAttributeSet();
    // Unlike the other two sets, this one sets no font size.
    StyleConstants.setFontFamily(monoAttributes, "Monospaced");
    StyleConstants.setBold(monoAttributes, false);
  }

  /**
   * An empty rectangle at the origin; scrolling it into view brings the top of the text into view.
   */
  private static final Rectangle topRect = new Rectangle(0, 0, 0, 0);

  private JTextPane textPane;
  private TextScrollPane scrollPane;

  /**
   * Assigned in the second static block, which runs before any instance is created, so the
   * constructor can pass it to super.
   */
  private static final String className;

  private static final String summaryInfoText;
  private static final String consoleInfoText;
  private static final String integrationInfoText;
  private static final String manualInfoText;
  private static final String conversionInfoText;

  public SummaryStep(IntegrationWizard integrationWizard) {
    super(integrationWizard, className);
    initialize();
  }

  public void showDocument(Document doc) {
    textPane.setDocument(doc);
    // Resetting the caret and scrolling to topRect shows a new document from its start rather than
    // at the old scroll position.
    textPane.setCaretPosition(0);
    textPane.scrollRectToVisible(topRect);
  }

  @Override
  protected String getTitleText() {
    IntegrationWizard integrationWizard = getWizard();
    if (integrationWizard.isConversion()) {
      return FrontendMessages.getMessage("check.required.actions.label");
    } else if (integrationWizard.isManual()) {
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
    textPane.setBackground(getBackground());
    scrollPane = new TextScrollPane(textPane);
  }

  @Override
  public JPanel buildPanel() {
    // There is one growing column, and the second row grows, so the text area takes the height
    // left over after the intro label.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
    // The mode intro comes first, then the summary hint; in manual mode the label ends with
    // "...completed manually.", a blank line and "Please check the summary below.".
    panel.add(new MultiLineLabel(pickInfoText() + summaryInfoText), "growx");
    panel.add(scrollPane, "grow");
    return panel;
  }

  private String pickInfoText() {
    IntegrationWizard integrationWizard = getWizard();
    // Conversion is checked first, so a wizard that reports both conversion and manual gets the
    // conversion text.
    if (integrationWizard.isConversion()) {
      return conversionInfoText;
    } else if (integrationWizard.isManual()) {
      return manualInfoText;
    } else {
      return integrationInfoText;
    }
  }

  @Override
  public String getIndexLabel() {
    IntegrationWizard integrationWizard = getWizard();
    if (integrationWizard.isConversion()) {
      return FrontendMessages.getMessage("check.actions.index.label");
    } else if (integrationWizard.isManual()) {
      return FrontendMessages.getMessage("perform.modifications.index.label");
    } else {
      return FrontendMessages.getMessage("check.modifications.index.label");
    }
  }

  @Override
  public boolean runConsole(Console console) throws UserCanceledException {
    console.println();
    // The console uses consoleInfoText, which asks for the enter key; the text is then paged with
    // more, and a second enter ends the step.
    printText(pickInfoText() + consoleInfoText, console);
    console.waitForEnter();
    console.println();
    // Only the pane's plain text is printed, so the document's styles do not appear on the
    // console.
    console.more(textPane.getText());
    console.waitForEnter();
    return true;
  }

  static {
    // Each text is looked up once by key, with its English text passed as the second argument.
    className = SummaryStep.class.getName();

    summaryInfoText = FrontendMessages.getText("integration.wizard.info.text.summary", "Please check the summary below.\n");
    consoleInfoText = FrontendMessages.getText("integration.wizard.console.info.text.summary", "Please check the summary below after hitting the enter key.\n");
    integrationInfoText = FrontendMessages.getText("integration.wizard.info.text.integration", "The integration wizard has finished collecting all necessary information and is now about to execute the required modifications.\n\n");
    manualInfoText = FrontendMessages.getText("integration.wizard.info.text.manual", "The integration wizard has finished collecting all necessary information. To finish the integration, all actions outlined in the text area below have to be completed manually.\n\n");
    conversionInfoText = FrontendMessages.getText("integration.wizard.info.text.conversion", "The conversion wizard has finished collecting all necessary information and is now about to execute the required actions.\n\n");
  }
}
