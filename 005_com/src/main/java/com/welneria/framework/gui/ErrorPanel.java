/*
 * Shows an error message line, a scrollable monospaced text area and a detail line that is hidden
 * until it has non-blank text, optionally with an error icon beside the message. setTextWithLinks
 * turns each URL in the text into an HTML anchor and marks a scroll as pending. A later call to
 * scrollToTopIfPending queues the actual scroll and clears the mark. The scroll happens only after
 * such a text change, not on every call.
 */
package com.welneria.framework.gui;

import com.welneria.framework.listener.ColorUtils;
import com.welneria.framework.listener.ColorUtils.LinkMatch;

import java.awt.EventQueue;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ErrorPanel extends JPanel {
	
	private static Icon ERROR_ICON = CommonIcons.loadCommonIcon("error_32.png"); //$NON-NLS-1$

	/**
	 * Matches http or https URLs with an optional www prefix, a host of 1 to 256 allowed
	 * characters, a dot and a 1 to 6 character suffix, then any trailing path or query characters.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile(
			"https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_+.~#?&/=]*)"); //$NON-NLS-1$
	
	private MessageLabel messageLabel;
	private MessageLabel detailLabel;
	private HtmlLabel textArea;
	private ScrollPane scrollPane;
	/**
	 * Set by setTextWithLinks and cleared only inside the runnable that scrollToTopIfPending
	 * queues.
	 */
	private boolean scrollPending;
	
	public ErrorPanel(boolean showIcon, int wrapWidth) {
		messageLabel = new MessageLabel();
		messageLabel.setText(Messages2.getString("error.message.label")); //$NON-NLS-1$
		
		detailLabel = new MessageLabel();
		detailLabel.setVisible(false);
		
		textArea = new HtmlLabel() {
			@Override
			protected Font createFont() {
				// Monospaced font at the point size a default JTextField uses, so the text area
				// matches the size of ordinary text fields.
				return new Font(Font.MONOSPACED, Font.PLAIN, (new JTextField()).getFont().getSize());
			};
		}.setRows(3).build();
		textArea.setWrapWidth(wrapWidth);
		textArea.setWordWrap(true);
		
		scrollPane = new ScrollPane(textArea);
		
		setLayout(new MigLayout("wrap, insets 0", "[grow]")); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (showIcon) {
			add(new JLabel(ERROR_ICON), "split 2, gapright 15"); //$NON-NLS-1$
		}
		// With the icon, "split 2" keeps icon and message in one cell and "wrap unrel" ends that
		// row with an unrelated gap; without it, the layout's own "wrap" moves to the next row.
		add(messageLabel, "growx" + (showIcon ? ", wrap unrel" : "")); //$NON-NLS-1$ //$NON-NLS-2$
		add(scrollPane, "grow, pushy"); //$NON-NLS-1$
		add(detailLabel, "growx"); //$NON-NLS-1$
	}
	
	public void setMessage(String message) {
		messageLabel.setText(message);
	}

	public void setDetail(String message) {
		detailLabel.setText(message);
		// The message must not be null because trim is called on it; a blank or whitespace-only
		// message hides the label.
		detailLabel.setVisible(message.trim().length() > 0);
	}
	
	public void setTextWithLinks(String text) {
		textArea.setText(linkify(text));
		scrollPending = true;
	}
	
	private String linkify(String text) {
		final List<LinkMatch> matches = new ArrayList<ColorUtils.LinkMatch>();
		Matcher m = URL_PATTERN.matcher(text);
		// Each URL is replaced by an empty string, and its anchor is recorded with the match
		// start, which is an offset into the text as it was before any removal; insertFragments
		// then places the anchors back.
		text = m.replaceAll((final MatchResult mr) -> {
				String url = mr.group();
				String result = "<a href=\"" + url + "\">" + url + "</a>"; //$NON-NLS-1$ //$NON-NLS-2$
				matches.add(new LinkMatch(mr.start(), result));
				return "";
			}
		);
		
		return ColorUtils.insertFragments(text, matches);
	}

	public void scrollToTopIfPending() {
		if (scrollPending) {
			// Runs after events already queued, then clears the flag, so repeated calls before it
			// runs queue more than one scroll.
			EventQueue.invokeLater(() -> {
					textArea.scrollRectToVisible(SwingUtils.EMPTY_RECTANGLE);
					scrollPending = false;
				}
			);
		}
	}
}
