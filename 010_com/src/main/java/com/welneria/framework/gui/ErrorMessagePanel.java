/*
 * Shows a panel with a message label, a scrollable monospaced text pane holding the error text,
 * and a details label that stays hidden until non-blank details are set. setLinkedText passes the
 * text through linkify, which cuts out each URL match, records it as an anchor tag at its start
 * offset, and hands both to ColorFormat.insertEntries. It then marks the panel as linkified, so
 * that the next scrollToTop call does one deferred scroll of the text pane.
 */
package com.welneria.framework.gui;

import com.welneria.framework.util.ColorFormat;

import java.awt.EventQueue;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that shows an error message, the error text with linked URLs and optional details.
 */
public class ErrorMessagePanel extends JPanel {
	private static final Pattern URL_PATTERN = Pattern
			.compile("https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1," +
					"6}\\b([-a-zA-Z0-9()@:%_+.~#?&/=]*)");
	/**
	 * Set by setLinkedText and cleared only inside the deferred scroll, so scrollToTop does
	 * nothing unless new text was linked since the last scroll.
	 */
	private boolean linkified;
	private InfoTextArea messageLabel = new InfoTextArea();
	private InfoTextArea detailLabel;
	private HtmlTextPane textArea;
	private BorderlessScrollPane scrollPane;

	public ErrorMessagePanel(boolean includeErrorIcon, int minRowCount) {
		messageLabel.setText(Messages.getString("error.message.label"));
		detailLabel = new InfoTextArea();
		detailLabel.setVisible(false);
		textArea = new HtmlTextPane() {
			@Override
			protected Font textFont() {
				// The size comes from a fresh JTextField, so the monospaced error text matches the
				// normal text field size.
				return new Font(Font.MONOSPACED, Font.PLAIN, new JTextField().getFont().getSize());
			}
		}.withMinRows(3).openLinksInBrowser();
		textArea.setMinRows(minRowCount);
		textArea.setCopyable(true);
		scrollPane = new BorderlessScrollPane(textArea);
		setLayout(new MigLayout("wrap, insets 0", "[grow]"));
		if (includeErrorIcon) {
			add(new JLabel(Icons.errorIconLarge), "split 2, gapright 15");
		}
		// With the icon, "split 2" puts the icon and the message on one row, and "wrap unrel" ends
		// that row with an unrelated-size gap.
		add(messageLabel, "growx" + (includeErrorIcon ? ", wrap unrel" : ""));
		add(scrollPane, "grow, pushy");
		add(detailLabel, "growx");
	}

	public void setMessage(String msg) {
		messageLabel.setText(msg);
	}

	public void setDetails(String details) {
		detailLabel.setText(details);
		// details must not be null, because trim() is called on it; a blank or whitespace-only
		// string hides the label.
		detailLabel.setVisible(!details.trim().isEmpty());
	}

	public void setLinkedText(String errorText) {
		textArea.setText(linkify(errorText));
		linkified = true;
	}

	private String linkify(String errorText) {
		List<ColorFormat.LinkEntry> links = new ArrayList<>();
		Matcher m = URL_PATTERN.matcher(errorText);
		// replace links with nothing and add link entry for later linking
		String withoutLinks = m.replaceAll(result -> {
			String url = result.group();
			String tag = "<a href=\"" + url + "\">" + url + "</a>";
			// The offset is the match start in the original text, paired with the full anchor
			// markup.
			links.add(new ColorFormat.LinkEntry(result.start(), tag));
			return "";
		});
		return ColorFormat.insertEntries(withoutLinks, links);
	}

	public void scrollToTop() {
		if (linkified) {
			// Deferred to the event queue, so the scroll runs after events already queued, such as
			// those caused by setting the text.
			EventQueue.invokeLater(() -> {
				textArea.scrollRectToVisible(GuiUtils.EMPTY_RECTANGLE);
				linkified = false;
			});
		}
	}
}
