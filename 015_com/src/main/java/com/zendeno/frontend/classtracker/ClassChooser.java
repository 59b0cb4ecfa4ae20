/*
 * Lets a user pick a class or package in a dialog and turns the choice into a selection rule added
 * to an editable list. The static createSelection builds a class rule named after the first chosen
 * class, or a package rule named after the package. chooseAndAdd reuses one dialog and skips rules
 * the list already holds.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.ApplicationWindow;
import com.welneria.framework.gui.editors.EditorPanel;
import com.welneria.framework.gui.list.editor.ListEditor;
import com.zendeno.config.ClassTrackerSettings.ClassSelection;
import com.zendeno.config.ClassTrackerSettings.PackageSelection;
import com.zendeno.config.ClassTrackerSettings.SelectionRule;
import com.zendeno.core.comm.request.TypeSelection;
import com.zendeno.frontend.components.views.ClassNaming;
import com.zendeno.frontend.components.views.choosers.ClassChooserDialog;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class ClassChooser extends ListEditor<SelectionRule>
{
	/**
	 * Only the first class of a class selection is used, and its name is resolved through the
	 * hotspot map of the given naming source.
	 */
	public static SelectionRule createSelection(TypeSelection prefix, ClassNaming.Source referenceCoding)
	{
		SelectionRule selectionRule;
		if (prefix.isClass())
		{
			selectionRule = new ClassSelection();
			selectionRule.setSelectionName(
				prefix.getClasses()[0].getClassName(referenceCoding.getHotspotMap()));
		}
		else
		{
			selectionRule = new PackageSelection();
			selectionRule.setSelectionName(
				prefix.getPackageName());
		}
		return selectionRule;
	}

	private ClassChooserDialog dialog;
	private ClassNaming.Source scope;

	public ClassChooser(Component parent, ClassNaming.Source scope)
	{
		super(parent);
		this.scope = scope;
	}

	@Override
	protected EditorPanel createPanel()
	{
		return new SelectionRulePanel();
	}

	@Override
	public String getDialogTitle()
	{
		return "Add a class or package";
	}

	@Override
	public void chooseAndAdd()
	{
		// The dialog is built on first use and kept, so later calls reopen the same instance with
		// its previous state.
		if (dialog == null)
		{
			this.dialog = new ClassChooserDialog(
				getOwnerWindow(),
				scope);
		}
		dialog.setVisible(true);
		if (dialog.isCanceled() == false)
		{
			SelectionRule selectionRule = createSelection(dialog.getSelection(), scope);
			// The check uses the rule's equals, so picking an entry that is already listed leaves
			// the list unchanged.
			if (!getItems().contains(selectionRule))
			{
				addItem(selectionRule);
			}
		}
	}

	private ApplicationWindow getOwnerWindow()
	{
		// Walks up the Swing hierarchy to the enclosing ApplicationWindow, and yields null when
		// the editor is not inside one.
		return (ApplicationWindow) SwingUtilities.getAncestorOfClass(ApplicationWindow.class, this);
	}

}
