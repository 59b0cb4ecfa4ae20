/*
 * An editable string combo box whose editor is a FilterTextField wrapped in a panel acting as the
 * ComboBoxEditor. Item values, key listeners and action listeners are all routed to the inner text
 * field, and the filter field's buttons fire the combo's own action event. The round border draws
 * its focus state from the text field. Height is fixed from the theme.
 */
package com.welneria.framework.gui;

import com.welneria.framework.listener.FilterOptions;
import com.formdev.flatlaf.ui.FlatRoundBorder;
import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class EditableComboBox extends GenericComboBox<String> {
	
	private static final EmptyBorder editorBorder = new EmptyBorder(1, 5, 1, 3);
	
	/**
	 * Scans with equals and inserts at index 0 only when the item is new and non-empty. With [b,
	 * a], adding "c" gives [c, b, a], while adding "a" leaves it unchanged. item must be non-null.
	 */
	public static void addUniqueItem(MutableComboBoxModel<String> model, String item) {
		boolean found = false;
		for(int i = 0, n = model.getSize(); i < n; ++i) {
			if(model.getElementAt(i).equals(item)) {
				found = true;
				break;
			}
		}
		if(!found && !item.isEmpty()) {
			model.insertElementAt(item, 0);
		}
	}
	
	private FilterTextField editor;
	
	public EditableComboBox(FilterTextField textField, MutableComboBoxModel<String> model) {
		super(model);
		// A null field means a default SimpleFilterTextField is used.
		if(textField == null) {
			textField = new FilterTextField.SimpleFilterTextField();
		}
		editor = textField;
		editor.addListenerToButtons(e -> fireActionEvent());
		setEditable(true);
		// Clears the editor's own border so only the combo's round border is drawn.
		ComponentHelper.registerAndNotify(editor, c -> c.setBorder(null));
		editor.setLiveUpdate(false);
		setEditor(new EditorPanel());
		// Replaces the combo's Enter action with a no-op.
		getActionMap().put("enterPressed", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// do nothing
			}
		});
		final JTextField textComp = textField.getTextField();
		// Repaints on focus change so the border re-evaluates isFocused.
		textComp.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				repaint();
			}
			@Override
			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
		// The focus ring follows the inner text field, since the editor panel itself is not
		// focusable.
		setBorder(new FlatRoundBorder() {
			@Override
			protected boolean isFocused(Component c) {
				return FlatUIUtils.isPermanentFocusOwner(textComp);
			}
		});
	}
	
	public FilterTextField getFilterTextField() {
		return editor;
	}
	
	public FilterOptions getEditorModel() {
		return editor.getCriteria();
	}
	
	public void addEntry(String item) {
		addUniqueItem((MutableComboBoxModel<String>) getModel(), item);
	}
	
	private class EditorPanel extends JPanel implements ComboBoxEditor {
		
		public EditorPanel() {
			super();
			setLayout(new BorderLayout());
			setBackground(ThemeColors.textFieldBackground);
			setOpaque(true);
			add(editor, BorderLayout.CENTER);
			setBorder(editorBorder);
		}
		
		/**
		 * Key listeners the combo installs on its editor go to the text field, where key events
		 * actually arrive.
		 */
		public synchronized void addKeyListener(KeyListener l) {
			editor.getTextField().addKeyListener(l);
		}
		
		public boolean isFocusable() {
			return false;
		}
		
		/**
		 * Once added to a displayed hierarchy, focus moves into the text field.
		 */
		public void addNotify() {
			super.addNotify();
			editor.requestFocusInWindow();
		}
		
		public Component getEditorComponent() {
			return this;
		}
		
		/**
		 * A null item clears the text.
		 */
		public void setItem(Object anObject) {
			editor.setText(anObject == null ? null : anObject.toString());
		}
		
		public Object getItem() {
			return editor.getText();
		}
		
		public void selectAll() {
			editor.getTextField().selectAll();
		}
		
		public void addActionListener(ActionListener l) {
			editor.getTextField().addActionListener(l);
		}
		
		public void removeActionListener(ActionListener l) {
			editor.getTextField().removeActionListener(l);
		}
	}
	
	@Override
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		// The minimum width is fixed at 120, whatever the superclass computed.
		d.width = 120;
		d.height = ThemeColors.comboBoxHeight;
		return d;
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.height = ThemeColors.comboBoxHeight;
		return d;
	}
	
	public void clearItems() {
		// Installs a new empty DefaultComboBoxModel, which stays mutable, so addEntry's cast still
		// holds.
		setModel(new DefaultComboBoxModel<String>());
	}
}
