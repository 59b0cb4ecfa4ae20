package com.welneria.codeeditor.completion2;

import com.welneria.codeeditor.EditorIcons;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.framework.gui.KeyBindings2;
import com.jidesoft.swing.ResizablePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Popup window that displays a quick-fix icon for the current editor line.
 */
public class QuickFixPopup extends CompletionPopup
{
	private static final Icon QUICK_FIX_ICON = EditorIcons.loadIcon("quick_fix_16.png");

	private JLabel iconLabel;

	private boolean hovered;

	/**
	 * Creates a new quick-fix popup bound to the supplied editor.
	 *
	 * @param editor editor that owns the popup
	 */
	public QuickFixPopup(BaseCodeEditor<? extends EditorActionSupport, ? extends EditorModel> editor)
	{
		super(editor);
		iconLabel = new JLabel(QUICK_FIX_ICON);
		getContentPane().add(iconLabel, BorderLayout.CENTER);
		((JComponent) getContentPane()).setOpaque(false);
		iconLabel.setOpaque(false);
		setOpaque(false);
		setPopupBorder(null);
		setPopupType(0);
		// The tooltip shows the accelerator of the selection actions, the same shortcut that opens
		// quick fixes from the keyboard.
		Action selectionActions = editor.getActions().getSelectionActions();
		String shortcut = KeyBindings2.getKeyStrokeText((KeyStroke) selectionActions.getValue(Action.ACCELERATOR_KEY));
		setToolTipText(EditorMessages.getString("quick.fix.tooltip", new Object[]{shortcut}));
	}

	/**
	 * Resets the hover state and shows the popup relative to the supplied component.
	 *
	 * @param x x relative to the invoker
	 * @param y y relative to the invoker
	 * @param invoker component whose coordinate space is referenced
	 */
	@Override
	protected void internalShowPopup(int x, int y, Component invoker)
	{
		// Reset before showing, so the popup always appears with the non-hovered, empty border.
		hovered = false;
		super.internalShowPopup(x, y, invoker);
	}

	/**
	 * Ensures the popup uses a bare container without additional borders.
	 *
	 * @param component component to wrap
	 * @return configured panel
	 */
	@Override
	protected ResizablePanel createLightweightPopupContainer(Component component)
	{
		ResizablePanel panel = super.createLightweightPopupContainer(component);
		panel.setBorder(null);
		return panel;
	}

	/**
	 * While not hovered, replaces the border with an empty border that has
	 * the insets of the base popup border in order to prevent
	 * the content from sliding around on mouse enter / exit. 
	 */
	@Override
	protected void installBorder()
	{
		super.installBorder();
		if (!hovered)
		{
			Border border = _resizableSupport.getBorder();
			// The empty border copies the insets of the real border, so the icon stays in place
			// when the border switches on hover.
			EmptyBorder emptyBorder = new EmptyBorder(border.getBorderInsets(null));
			_resizableSupport.setBorder(emptyBorder);
		}
	}

	/**
	 * Handles mouse enters for hover detection.
	 *
	 * @param e mouse event
	 */
	@Override
	protected void handleMouseEntered(MouseEvent e)
	{
		super.handleMouseEntered(e);
		updateHoverState(e);
	}

	/**
	 * Handles mouse exits for hover detection.
	 *
	 * @param e mouse event
	 */
	@Override	
	protected void handleMouseExited(MouseEvent e)
	{
		super.handleMouseExited(e);
		updateHoverState(e);
	}

	/**
	 * Recalculates hover state based on the source of the event.
	 *
	 * @param e mouse event
	 */
	private void updateHoverState(MouseEvent e)
	{
		boolean inside = isEventFromPanel(e);
		// The border is reinstalled only when the hover state actually changes, which avoids
		// relayout on repeated enter and exit events.
		if (hovered != inside)
		{
			hovered = inside;
			installBorder();
		}
	}

	/**
	 * Opens the quick-fix popup when the icon is pressed.
	 *
	 * @param e mouse event
	 */
	@Override
	protected void handleMousePressed(MouseEvent e)
	{
		if (isEventFromPanel(e))
		{
			Point location = getLocationOnScreen();
			// The quick-fix list opens one line below the icon, in screen coordinates.
			location.y += getEditor().getLineHeight();
			// The icon popup is hidden before the quick-fix list is shown, so the two are never
			// visible together.
			hidePopup();
			getEditor().showQuickFixes(location);
		}
		else
		{
			super.handleMousePressed(e);
		}
	}

	/**
	 * Determines whether the provided mouse event originated from the popup panel.
	 *
	 * @param e mouse event
	 * @return <code>true</code> when the event is anchored to the popup content
	 */
	private boolean isEventFromPanel(MouseEvent e)
	{
		Object source = e.getSource();
		// Events from child components such as the icon label count as coming from the panel; a
		// null panel never matches.
		return source instanceof Component &&
			(_panel == source || (_panel != null && _panel.isAncestorOf((Component) source)));
	}
}
