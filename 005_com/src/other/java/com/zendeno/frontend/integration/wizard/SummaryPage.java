/*
 * Last wizard page. It shows a read-only styled document with the modifications or actions
 * produced from the earlier pages; the document is handed over through showDocument. The title,
 * the index label and the intro text each pick one of three variants by checking
 * wizard.hideOverlay() first and hasAgentProfiling() second. The public static styles are
 * available to the code that builds the document. In console mode the intro is printed, and after
 * Enter the plain text of the pane is paged.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.MessageLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;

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

public class SummaryPage extends ConfigFileUtil {
	/**
	 * Plain and bold copy the family and size of the default label font. Monospaced sets only the
	 * family, so its size is not set by this style.
	 */
	public static final MutableAttributeSet plainStyle;
	public static final MutableAttributeSet boldStyle;
	public static final MutableAttributeSet monospacedStyle;

	/**
	 * Empty rectangle at the origin, passed to scrollRectToVisible to scroll back to the top-left
	 * corner.
	 */
	private static final Rectangle zeroRect = new Rectangle(0, 0, 0, 0);
	private static final String className = SummaryPage.class.getName();

	/**
	 * All texts are resolved once, when the class is initialized, and each one falls back to its
	 * built-in English default.
	 */
	private static final String summaryText = FrontendMessages.getText("integration.wizard.info.text.summary", "Please check the summary below.\n");
	private static final String consoleSummaryText = FrontendMessages.getText("integration.wizard.console.info.text.summary", "Please check the summary below after hitting the enter key.\n");
	private static final String integrationInfoText = FrontendMessages.getText("integration.wizard.info.text.integration", "The integration wizard has finished collecting all necessary " +
			"information and is now about to execute the required modifications.\n\n");
	private static final String manualInfoText = FrontendMessages.getText("integration.wizard.info.text.manual", "The integration wizard has finished collecting all necessary " +
			"information. In order to finish the integration, all actions outlined in the text area below have to be completed manually.\n\n");
	private static final String conversionInfoText = FrontendMessages.getText("integration.wizard.info.text.conversion", "The conversion wizard has finished collecting all necessary " +
			"information and is now about to execute the required actions.\n\n");
	private JTextPane textPane;
	private ScrollPane scrollPane;

	static {
		// The font is read from a fresh JLabel during class initialization, so the styles follow
		// the look and feel that is active at that moment.
		Font baseFont = new JLabel().getFont();
		plainStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(plainStyle, baseFont.getFamily());
		StyleConstants.setFontSize(plainStyle, baseFont.getSize());
		StyleConstants.setBold(plainStyle, false);
		boldStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(boldStyle, baseFont.getFamily());
		StyleConstants.setFontSize(boldStyle, baseFont.getSize());
		StyleConstants.setBold(boldStyle, true);
		monospacedStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(monospacedStyle, "Monospaced");
		StyleConstants.setBold(monospacedStyle, false);
	}

	public SummaryPage(IntegrationWizard wizard) {
		super(wizard, className);
		initialize();
	}

	/**
	 * Resetting the caret and the scroll position makes each new summary start at its beginning
	 * instead of where the previous document was scrolled.
	 */
	public void showDocument(Document d) {
		textPane.setDocument(d);
		textPane.setCaretPosition(0);
		textPane.scrollRectToVisible(zeroRect);
	}

	@Override
	protected String getTitle() {
		IntegrationWizard wizard = getWizard();
		String result;
		// hideOverlay() is checked first, so when both flags are true the "actions" variant wins;
		// getInfoText and getIndexLabel use the same order.
		if (wizard.hideOverlay()) {
			result = FrontendMessages.getMessage("check.required.actions.label");
		} else if (wizard.hasAgentProfiling()) {
			result = FrontendMessages.getMessage("perform.required.modifications.label");
		} else {
			result = FrontendMessages.getMessage("check.required.modifications.label");
		}
		return result;
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		textPane = new JTextPane();
		textPane.setEditable(false);
		// Matches the page background, so the read-only pane does not look like an input field.
		textPane.setBackground(getBackground());
		scrollPane = new ScrollPane(textPane);
	}

	@Override
	public JPanel buildPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));

		// The intro is the variant text followed by the "check the summary" sentence.
		panel.add(new MessageLabel(getInfoText() + summaryText), "growx");
		panel.add(scrollPane, "grow");

		return panel;
	}

	private String getInfoText() {
		String result;
		IntegrationWizard wizard = getWizard();
		if (wizard.hideOverlay()) {
			result = conversionInfoText;
		} else if (wizard.hasAgentProfiling()) {
			result = manualInfoText;
		} else {
			result = integrationInfoText;
		}
		return result;
	}

	@Override
	public String getIndexLabel() {
		String result;
		IntegrationWizard wizard = getWizard();
		if (wizard.hideOverlay()) {
			result = FrontendMessages.getMessage("check.actions.index.label");
		} else if (wizard.hasAgentProfiling()) {
			result = FrontendMessages.getMessage("perform.modifications.index.label");
		} else {
			result = FrontendMessages.getMessage("check.modifications.index.label");
		}
		return result;
	}

	@Override
	public boolean runConsole(Console console) throws UserCanceledException {
		// The intro is printed with consoleSummaryText and followed by a wait for Enter. The
		// pane's text is then paged as plain text, so the styles are lost. If showDocument was
		// never called, the pane's initial empty document is what gets paged.
		console.println();
		printText(getInfoText() + consoleSummaryText, console);

		console.waitForEnter();
		console.println();

		console.more(textPane.getText());

		console.waitForEnter();
		return true;
	}
}
