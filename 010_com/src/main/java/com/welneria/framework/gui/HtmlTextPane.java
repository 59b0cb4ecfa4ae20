/*
 * Read-only HTML text component built on JEditorPane. Text is wrapped in html tags when needed,
 * list markup is passed to GuiUtils.ulToTable, and style sheet rules copy the look-and-feel label
 * color, the LinkButton colors and the UI font. Sizing adds optional minimum and maximum heights
 * counted in font lines, plus a zero minimum width. The baseline is measured from the first
 * paragraph view and cached until the text changes or the pane gets a non-empty size. Links do
 * nothing until a listener is added, and setCopyable installs a copy menu that puts the selection
 * on the clipboard as plain text.
 */
package com.welneria.framework.gui;

import com.welneria.framework.AppServices;
import com.welneria.framework.gui.clipboard.ClipboardTransferHandler;
import com.welneria.framework.gui.clipboard.CopyAction;
import com.app.ui.ContextMenu;
import com.welneria.framework.listener.ColorUtils;
import com.install4j.api.Util;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.util.HtmlTextHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.StringWriter;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class HtmlTextPane extends JEditorPane {
	private static final Insets EMPTY_MARGIN = new Insets(0, 0, 0, 0);

	private int minRows;
	private int maxLines;
	private int lineHeight;
	/**
	 * A value of -1 means not yet measured; getBaseline fills it on demand.
	 */
	private int baseline = -1;
	private boolean largeFont;
	/**
	 * Holds the last raw text given to setText, before wrapping, so identical updates can be
	 * skipped.
	 */
	private String text;

	public HtmlTextPane() {
		this(null);
	}
	public HtmlTextPane(String text) {
		setEditable(false);
		setBackground(new LazyUiManagerColor("Label.background"));
		setInteractive(false);
		setMargin(EMPTY_MARGIN);
		// updateUI runs again after the HTML kit is installed, because its style rules are only
		// added once the document is an HTMLDocument.
		setEditorKit(new HTMLEditorKit());
		updateUI();
		setOpaque(false);
		if (text != null) setText(text);
	}
	
	public HtmlTextPane useLargeFont() {
	    largeFont = true;
	    updateUI();
	    return this;
	}

	public void updateUI() {
		super.updateUI();
		
		// The instanceof check skips the rules during earlier updateUI calls, made while the
		// document is not yet HTML.
		if (getDocument() instanceof HTMLDocument) {
			Font font = getTextFont();
			StyleSheet styleSheet = ((HTMLDocument) getDocument()).getStyleSheet();
			// Colors are read again from UIManager and LinkButton on every UI update, so the rules
			// follow the current look and feel.
			styleSheet.addRule("body {color : #" + ColorUtils.toHexColor(new LazyUiManagerColor("Label.foreground")) + " }");
			styleSheet.addRule("a {color : #" + ColorUtils.toHexColor(LinkButton.LINK_COLOR) + " }");
			styleSheet.addRule("a:active {color : #" + ColorUtils.toHexColor(LinkButton.PRESSED_COLOR) + " }");
			// Small text is two points below the body size; for example, a 13pt font gives 11pt
			// small text.
			styleSheet.addRule("small {font-size : " + (font.getSize() - 2) + "pt; }");
			styleSheet.addRule("body {font-size : " + font.getSize() + "pt; }");
			styleSheet.addRule("body {font-family :" + font.getFontName() + "; }");
		}
	}

	public HtmlTextPane openLinksInBrowser() {
		return addLinkListener(e->{
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                Util.showUrl(e.getURL());
			}
		});
	}

	public HtmlTextPane openHelpLinks() {
		return addLinkListener(e->{
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				// The raw href description is used as the help ID, so links written as help IDs
				// reach the window manager's openHelp.
				AppServices.getInstance().getWindowManager().openHelp(e.getDescription());
			}
		});
	}

	public HtmlTextPane addLinkListener(HyperlinkListener l) {
		addHyperlinkListener(l);
		return this;
	}

	/**
	 * Controls whether this component can receive keyboard focus.
	 * @param interactive true if this may receive focus.
	 */
	public void setInteractive(boolean interactive) {
		setRequestFocusEnabled(interactive);
		setFocusable(interactive);
	}

	protected Font getTextFont() {
        // Chooses between the medium and default UI fonts according to useLargeFont.
        return UIManager.getFont(largeFont ? "medium.font" : "defaultFont");
	}

	public void setMinRows(int i) {
		minRows = i;
	}

	public void setMaxLines(int i) {
		maxLines = i;
	}

	public HtmlTextPane withMinRows(int i) {
		setMinRows(i);
		return this;
	}

	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		// A zero minimum width lets layouts squeeze the pane narrower than its text.
		d.width = 0;
		return d;
	}

	public void setForeground(Color c) {
		super.setForeground(c);
		if (getDocument() instanceof HTMLDocument) {
			HTMLDocument d = (HTMLDocument)getDocument();
			d.getStyleSheet().addRule("body {color : #" + ColorUtils.toHexColor(c) + " }");
		}
	}

	public void setText(String newText) {
		// Returning early on unchanged text keeps the cached baseline and avoids parsing the
		// document again.
		if (Objects.equals(newText, text)) return;
		this.text = newText;
		// Wrapping happens before list conversion, so formatLists always receives a full html
		// string.
		super.setText(formatLists(wrapHtml(newText)));
		// The baseline is cleared because the view tree now holds the new content.
		baseline = -1;
	}

	private String wrapHtml(String t) {
		// For example, "Hi" becomes "<html>Hi</html>". The check is case-sensitive, so only text
		// starting with lowercase <html> is left as it is.
		if (!t.startsWith("<html>")) {
			return "<html>" + t + "</html>";
		}
		return t;
	}

	private String formatLists(String t) {
		if (t.contains("<li>")) {
			return GuiUtils.ulToTable(t);
		} else {
			return t;
		}
	}

	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// Fallbacks give a 400x400 size when the UI returns none, and a height of 10 when it
		// returns zero.
		if (d == null) d = new Dimension(400, 400);
		if (d.height == 0) d.height = 10;
		Insets i = getInsets();
		if (minRows != 0) {
			// For example, minRows 3 with 16-pixel lines and zero insets raises the height to at
			// least 48.
			d.height = Math.max(d.height, minRows * lineHeight() + i.top + i.bottom);
		}
		// With a line limit set, the preferred height is at most that many font lines.
		if (maxLines != 0) {
			d.height = Math.min(d.height, maxLines * lineHeight() + i.top + i.bottom);
		}
		return d;
	}

	public int getBaseline(int width, int height) {
		if (baseline < 0) { // Computed lazily; reset by setBounds and setText.
			Insets i = getInsets();
			View v = getUI().getRootView(this);
			int viewCount = v.getViewCount();
			// With no child views, baseline stays -1 and -1 is returned.
			if (viewCount > 0) {
				int h = height - i.top - i.bottom;
				int baseline = measureBaseline(v.getView(0), width - i.left - i.right, h);
				// A failed measurement returns -1 without caching, so the next call tries again.
				if (baseline < 0) {
					return -1;
				}
				this.baseline = i.top + baseline;
			}
		}
		return baseline;
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		// Clear baseline when moved. It will be recalculated when required in getBaseline.
		super.setBounds(x, y, width, height);
		// Zero-width or zero-height bounds, as during early layout passes, keep the cached value.
		if (width > 0 && height > 0) {
			baseline = -1;
		}
	}

	@Override
	public BaselineResizeBehavior getBaselineResizeBehavior() {
        // CONSTANT_ASCENT tells layouts the baseline keeps its distance from the top when the
        // height changes.
        return BaselineResizeBehavior.CONSTANT_ASCENT;
	}

	/**
	 * This field is static, so the last requested view size is shared by every pane.
	 */
	private static Rectangle viewBounds;
	private int measureBaseline(View v, int w, int h) {
		if (isParagraphTree(v)) {
			Rectangle newBounds = new Rectangle(0, 0, w, h);
			// The view is resized only when the requested size differs from the last stored one.
			if (!newBounds.equals(viewBounds)) {
				viewBounds = newBounds;
				v.setSize(viewBounds.width, viewBounds.height);
			}
			return baselineOf(v, viewBounds);
		}
		return -1;
	}

	private static int baselineOf(View v, Shape bounds) {
		// Determine if the subtree is from an HTML document or not. If it is from an
		// HTML document the first view is an implied root view, and it won't be
		// configured with bounds.
		if (v.getViewCount() == 0) {
			return -1;
		}
		int index = 0;
        AttributeSet as = v.getElement().getAttributes();
        Object elementName = null;
        if (as != null) elementName = as.getAttribute(StyleConstants.NameAttribute);
        // When the element is the html tag and it has more than one child, the first child is
        // skipped and the descent goes into the second.
        if (elementName == HTML.Tag.HTML && v.getViewCount() > 1) {
			index = 1;
		}
		Shape inside = v.getChildAllocation(index, bounds);
		if (inside == null) {
			return -1;
		}
		View view = v.getView(index);
		if (v instanceof ParagraphView) {
			Rectangle r;
			if (inside instanceof Rectangle) {
				r = (Rectangle) inside;
			} else {
				r = inside.getBounds();
			}
			// The baseline is the child's top plus its height times its Y alignment; for example,
			// y 2, height 16 and alignment 0.75 give 14.
			return r.y + (int) (r.height * view.getAlignment(View.Y_AXIS));
		}
		// Recurses into the chosen child with that child's allocation until a ParagraphView is
		// reached.
		return baselineOf(view, inside);
	}

	/**
	 * Follows the same child-selection path as baselineOf, so measureBaseline only proceeds when
	 * that path ends at a ParagraphView.
	 */
	private static boolean isParagraphTree(View v) {
		if (v instanceof ParagraphView) {
			return true;
		}
		if (v.getViewCount() == 0) {
			return false;
		}
		int index = 0;
        AttributeSet as = v.getElement().getAttributes();
        Object elementName = null;
        if (as != null) elementName = as.getAttribute(StyleConstants.NameAttribute);
        if (elementName == HTML.Tag.HTML && v.getViewCount() > 1) {
			index = 1;
		}
		return isParagraphTree(v.getView(index));
	}

	private int lineHeight() {
		// The height is measured once from the current font and kept afterwards; nothing here
		// clears it.
		if (lineHeight == 0) {
			lineHeight = getFontMetrics(getFont()).getHeight();
		}
		return lineHeight;
	}
	
	public void setCopyable(boolean copyable) {
	    // Focus must be enabled for the user to select text to copy.
	    setFocusable(copyable);
	    setRequestFocusEnabled(copyable);
	    if (copyable) {
	        ContextMenu contextMenu = new ContextMenu();
	        SelectionTransferHandler transferHandler = new SelectionTransferHandler();
	        // The copy action gets the same transfer handler that the pane installs, so menu
	        // copies and keyboard copies produce the same plain text.
	        contextMenu.add(new CopyAction(transferHandler));
	        setComponentPopupMenu(contextMenu);
	        setTransferHandler(transferHandler);
	    } else {
	        // Turning copying off removes both the menu and the handler.
	        setComponentPopupMenu(null);
	        setTransferHandler(null);
	    }
	}

	private class SelectionTransferHandler extends ClipboardTransferHandler {
        @Override
        protected JComponent getComponent() {
            return HtmlTextPane.this;
        }

        @Override
        protected DataFlavor[] getFlavors() {
            return new DataFlavor[] { DataFlavor.stringFlavor };
        }

        @Override
        protected DataFlavor getFlavor() {
            return DataFlavor.stringFlavor;
        }

        @Override
        protected Transferable createTransferable(JComponent source) {
            String text = getSelectedPlainText();
            // With nothing selected, no transferable is created, so a copy leaves the clipboard as
            // it was.
            if (text == null) {
                return null;
            }
            return new StringSelection(text);
        }

        private String getSelectedPlainText() {
            final int start = getSelectionStart();
            final int end = getSelectionEnd();
            if (start == end) {
                return null;
            }
            try {
                // The selected range is written out as HTML, stripped of tags, and has its
                // non-breaking spaces replaced with ordinary spaces.
                return HtmlTextHelper.formatTextWithoutHtmlTags(readSelectedHtml(start, end - start)).replace('\u00a0', ' ');
            } catch (Exception ex) {
                // Any failure while writing or formatting falls back to the component's plain
                // selected text.
                return getSelectedText();
            }
        }

        private String readSelectedHtml(int offset, int length) throws Exception {
            String html;
            // Documents from other kits are read as raw text over the same offset and length.
            if (getEditorKit() instanceof HTMLEditorKit) {
                HTMLEditorKit editorKit = (HTMLEditorKit) getEditorKit();
                StringWriter stringWriter = new StringWriter();
                editorKit.write(stringWriter, getDocument(), offset, length);
                html = stringWriter.toString();
            } else {
                html = getDocument().getText(offset, length);
            }
            return html;
        }
    }
}
