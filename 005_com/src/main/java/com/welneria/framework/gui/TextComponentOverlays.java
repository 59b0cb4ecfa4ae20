/*
 * Adds a hover overlay of small tool buttons at the bottom-right of a scroll pane holding a text
 * component. Every component gets a copy-all button, and a search button is added when the
 * component is a QuickSearchListener. The overlay appears when the mouse enters the text or the
 * buttons, and hides when the pointer leaves the viewport area or the viewport changes. Its insets
 * are recomputed on each show, so visible scroll bars are taken into account.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.clipboard.CopyIcons;
import com.welneria.framework.gui.quicksearch.FindAction;
import com.welneria.framework.gui.quicksearch.HighlightPainter;
import com.welneria.framework.gui.quicksearch.QuickSearchListener;
import com.formdev.flatlaf.extras.components.FlatButton;
import com.jidesoft.swing.DefaultOverlayable;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.miginfocom.swing.MigLayout;

public class TextComponentOverlays {
	
	private static final SimpleAttributeSet attributes = new SimpleAttributeSet();
	
	static {
		StyleConstants.setForeground(attributes, HighlightPainter.highlightForeground);
		StyleConstants.setBackground(attributes, HighlightPainter.highlightBackground);
	}
	
	public static DefaultOverlayable installOverlay(JScrollPane scrollPane, JTextComponent component) {
		final JPanel buttonPanel = createButtonPanel(component);
		final DefaultOverlayable overlay = new DefaultOverlayable(scrollPane, buttonPanel, SwingConstants.SOUTH_EAST);
		updateOverlayInsets(overlay, scrollPane);
		overlay.setOpaque(false);
		// Starts hidden; the first mouseEntered makes it visible.
		overlay.setOverlayVisible(false);
		
		final MouseAdapter buttonPanelListener = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent ev) {
				updateOverlayInsets(overlay, scrollPane);
				overlay.setOverlayVisible(true);
			}
			
			@Override
			public void mouseExited(MouseEvent ev) {
				// Moving from the text onto a button fires an exit, so the overlay hides only when
				// the point, converted to viewport coordinates, lies outside the viewport
				// rectangle.
				JViewport viewport = scrollPane.getViewport();
				if(!(new Rectangle(0, 0, viewport.getWidth(), viewport.getHeight())).contains(SwingUtilities.convertPoint(ev.getComponent(), ev.getPoint(), viewport))) {
					overlay.setOverlayVisible(false);
				}
			}
		};
		
		// Any viewport change, such as scrolling or resizing, hides the overlay until the mouse
		// enters again.
		scrollPane.getViewport().addChangeListener(e -> {
			overlay.setOverlayVisible(false);
		});
		component.addMouseListener(buttonPanelListener);
		buttonPanel.addMouseListener(buttonPanelListener);
		// Each button also gets the listener, because entering a child fires an exit on the panel
		// itself.
		for(Component comp : buttonPanel.getComponents()) {
			comp.addMouseListener(buttonPanelListener);
		}
		
		return overlay;
	}
	
	private static void updateOverlayInsets(DefaultOverlayable overlay, JScrollPane scrollPane) {
		JScrollBar vertBar = scrollPane.getVerticalScrollBar();
		JScrollBar horizBar = scrollPane.getHorizontalScrollBar();
		// The bottom inset is -1, minus the horizontal bar height when that bar is visible and its
		// policy is not NEVER. A 12-pixel bar gives -13. The right inset is minus the vertical bar
		// width only when that bar is visible and its policy is not AS_NEEDED.
		Insets insets = new Insets(0, 0, -1 + (horizBar.isVisible() && scrollPane.getHorizontalScrollBarPolicy() != ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER ? -horizBar.getHeight() : 0), vertBar.isVisible() && scrollPane.getVerticalScrollBarPolicy() != ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED ? -vertBar.getWidth() : 0);
		overlay.setOverlayLocationInsets(insets);
	}
	
	private static JPanel createButtonPanel(final JTextComponent component) {
		final JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[nogrid]"));
		buttonPanel.setOpaque(false);
		if(component instanceof QuickSearchListener) {
			final QuickSearchListener listener = (QuickSearchListener) component;
			// Installs the find action on the component so its keyboard shortcut works without
			// clicking the button.
			new FindAction(listener).install(component);
			buttonPanel.add(createToolButton(CommonIcons.searchIcon, "Highlight occurrences of a search term" + KeyBindings.formatShortcut(FindAction.shortcut), e -> {
				listener.startSearch();
			}));
		}
		buttonPanel.add(createToolButton(CopyIcons.smallIcon, "Copy the entire text to the clipboard", ev -> {
			// Copies the whole text, whatever the selection, and passes the StringSelection as
			// both contents and owner.
			StringSelection selection = new StringSelection(component.getText());
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
		}));
		return buttonPanel;
	}
	
	private static JButton createToolButton(Icon icon, String tip, ActionListener action) {
		FlatButton button = new FlatButton();
		button.setIcon(icon);
		button.setButtonType(FlatButton.ButtonType.toolBarButton);
		button.setToolTipText(tip);
		button.addActionListener(action);
		return button;
	}
}
