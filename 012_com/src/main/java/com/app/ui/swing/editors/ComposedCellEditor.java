/*
 * Builds a table cell editor that puts the text field of the JIDE text field editor in a panel,
 * with subclass-supplied components to its left and right. The panel is assembled on the first
 * edit from the prepare hook, collectLeading and collectTrailing, and later edits reuse it. Focus
 * is steered into the text field, and its whole text is selected whenever it gains focus, except
 * when focus returns after a temporary loss.
 */
package com.app.ui.swing.editors;

import com.app.ui.ButtonUtils;
import com.app.ui.KeyBindings;
import com.jidesoft.grid.TextFieldCellEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public abstract class ComposedCellEditor extends TextFieldCellEditor implements FocusListener {
	/**
	 * Alt+C, offered to subclasses as the accelerator for a browse button.
	 */
	protected static final KeyStroke browseKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK);

	/**
	 * Set by focusLost. It is true when the last focus loss was temporary, so that focusGained
	 * leaves the existing selection alone instead of selecting all text.
	 */
	private boolean focusTemporary;
	private JPanel editorPanel;

	protected abstract void collectLeading(List<JComponent> list);

	protected abstract void collectTrailing(List<JComponent> list);

	public ComposedCellEditor() {
		super(String.class);
	}

	protected JTextField createTextField() {
		JTextField tf = super.createTextField();
		tf.addFocusListener(this);
		return tf;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		JComponent standard = (JComponent)super.getTableCellEditorComponent(table, value, isSelected, row, column);

		// The panel is cached for the editor's lifetime, so prepare and the collect methods run
		// only once, for the first table edited.
		if (editorPanel == null) {
			prepare(table);
			List<JComponent> leading = new ArrayList<JComponent>();
			collectLeading(leading);
			List<JComponent> trailing = new ArrayList<JComponent>();
			collectTrailing(trailing);

			editorPanel = buildPanel(standard, leading, trailing);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textFieldOf(ComposedCellEditor.this).requestFocus();
			}
		});
		return editorPanel;
	}

	protected void prepare(JTable table) {
	}

	public void focusGained(FocusEvent e) {
		if (!focusTemporary) {
			selectAllText();
		}
	}

	protected void selectAllText() {
		_textField.setSelectionStart(0);
		_textField.setSelectionEnd(_textField.getText().length());
		_textField.requestFocus();
	}

	public void focusLost(FocusEvent e) {
		focusTemporary = e.isTemporary();
	}

	/**
	 * Makes a "..." button 20 pixels wide and registers the listener for clicks. Through
	 * KeyBindings it also registers the listener for the accelerator keystroke together with the
	 * text field, and it appends the accelerator suffix to the tooltip.
	 */
	protected JButton createBrowseButton(ActionListener listener, String tooltip, KeyStroke accelerator) {
		JButton browse = new JButton("...");
		Dimension size = browse.getPreferredSize();
		size.width = 20;
		browse.setPreferredSize(size);
		ButtonUtils.lockSize(browse);
		browse.addActionListener(listener);
		KeyBindings.createActionBinding(
				JComponent.WHEN_FOCUSED,
				browse,
				_textField,
				listener,
				accelerator.getKeyCode(),
				accelerator.getModifiers());
		browse.setToolTipText(tooltip +
				KeyBindings.getAcceleratorSuffix(accelerator));
		// The button is not focusable, so clicking it leaves focus in the text field.
		browse.setFocusable(false);
		return browse;
	}

	protected JPanel buildPanel(JComponent editor, List<JComponent> leading,
			List<JComponent> trailing) {
		JPanel editorPanel = new JPanel(new BorderLayout());
		editorPanel.setOpaque(false);
		editorPanel.setFocusable(true);
		Box box = Box.createHorizontalBox();
		for (JComponent component : leading) {
			box.add(component);
		}
		editorPanel.add(box, BorderLayout.WEST);
		editorPanel.add(editor, BorderLayout.CENTER);
		box = Box.createHorizontalBox();
		for (JComponent component : trailing) {
			box.add(component);
		}
		editorPanel.add(box, BorderLayout.EAST);
		// When the panel itself receives focus, it passes focus straight on to the text field.
		editorPanel.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				focusTargetOf(ComposedCellEditor.this).requestFocus();
			}
		});
		return editorPanel;
	}

	static JTextField textFieldOf(ComposedCellEditor editor) {
		return editor._textField;
	}
	
	static JTextField focusTargetOf(ComposedCellEditor editor) {
		return editor._textField;
	}
}
