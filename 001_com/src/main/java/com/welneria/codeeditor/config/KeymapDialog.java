/*
 * Asks for an initial keymap style in an OK/cancel dialog and, on OK, makes the chosen style's
 * built-in shortcut schema active. The selector offers only KeymapStyle.AVAILABLE. The choice is
 * applied through the schema manager's setActiveStyle, which also writes the keymap file.
 */
package com.welneria.codeeditor.config;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.framework.gui.OkCancelBaseDialog;
import com.welneria.framework.gui.EnumSelector;
import com.welneria.framework.gui.HtmlLabel;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class KeymapDialog extends OkCancelBaseDialog {
	private EnumSelector<KeymapStyle> keymapCombo;

	public KeymapDialog(Window parent) {
		super(parent);
		initDialog();
	}

	@Override
	protected String getDialogTitle() {
		return EditorMessages.getString("select.keymap.title");
	}

	@Override
	protected JComponent createMainComponent() {
		// This method uses keymapCombo, so setupComponents must have created it first; otherwise
		// addTo fails with a NullPointerException.
		JPanel panel = new JPanel(new MigLayout("wrap", "[grow]"));

		String text = EditorMessages.getHtml("initial.keymap.selection.info",
				"Choose the IDE that you are most familiar with to select the initial keymap for the code editor.\n" +
						"<p>\n" +
						"You can change the keymap at any later point in time by invoking <b>Settings->Keymap</b> in the menu\n" +
						"of the editor dialog. In that dialog, you can also customize all keyboard shortcuts.\n" +
						"</p>\n");
		panel.add(new HtmlLabel(text), "growx, wrap 2*para");

		keymapCombo.addTo(panel);

		return panel;
	}

	@Override
	protected int getPreferredWidth() {
		return 500;
	}

	@Override
	protected int getPreferredHeight() {
		return -1;
	}

	@Override
	protected void setupComponents() {
		super.setupComponents();
		keymapCombo = new EnumSelector<>(KeymapStyle.AVAILABLE);
	}

	@Override
	protected void okPressed() {
		super.okPressed();
		// The selection is passed straight to setActiveStyle, which calls style.getDisplayName, so
		// the selector must hold a value.
		KeymapStyle style = keymapCombo.getSelected();
		KeymapManager.getInstance().getSchemaManager().setActiveStyle(style);
	}
}
