/*
 * Creates the undo, redo, copy, cut, paste and help actions for one editor, plus an icon-size menu
 * bound to the editor's document model, and adds them to menu builders. The dialog's tool bar and
 * menus and the editor's popup all draw on these same action instances, so enabling or disabling
 * one action shows wherever it appears.
 */
package com.welneria.editor;

import com.welneria.framework.gui.IconSizeMenu;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.editor.action2.CopyAction;
import com.welneria.editor.action2.CutAction;
import com.welneria.editor.action2.HelpAction;
import com.welneria.editor.action2.PasteAction;
import com.welneria.editor.action2.RedoAction;
import com.welneria.editor.action2.UndoAction;

import javax.swing.JMenu;

public class EditorMenuBuilder
{
	private UndoAction toolBarActions;
	private RedoAction viewActions;
	private CopyAction fileActions;
	private CutAction formatActions;
	private PasteAction searchActions;
	private HelpAction helpActions;
	private IconSizeMenu iconMenu;

	/**
	 * Reads the editor's document model here, so the editor must already have one.
	 */
	protected EditorMenuBuilder(EditorView editor)
	{
		toolBarActions = new UndoAction(editor);
		viewActions = new RedoAction(editor);
		fileActions = new CopyAction(editor);
		formatActions = new CutAction(editor);
		searchActions = new PasteAction(editor);
		helpActions = new HelpAction(editor);
		// This menu reads and writes the icon size held by that model.
		iconMenu = new EditorMenuHandler(editor.getEditorContext());
	}

	public UndoAction getToolBarActions()
	{
		return toolBarActions;
	}

	public RedoAction getViewActions()
	{
		return viewActions;
	}

	public CopyAction getFileActions()
	{
		return fileActions;
	}

	public CutAction getFormatActions()
	{
		return formatActions;
	}

	public PasteAction getSearchActions()
	{
		return searchActions;
	}

	public HelpAction getHelpActions()
	{
		return helpActions;
	}

	public void populateFileMenu(MenuBuilder menuBuilder)
	{
		// Copy, cut and paste, used for the editor's right-click popup.
		menuBuilder.addAction(fileActions, MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addAction(formatActions, MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addAction(searchActions, MenuBuilder.PRIORITY_MEDIUM);
	}

	public void populateToolBarMenu(MenuBuilder menuBuilder)
	{
		// Wraps the icon-size choices in a submenu placed after a spacer at high priority.
		JMenu menu = new ShortcutMenu(EditorMessages.getString("tool.bar.icons.menu"));
		menu.setIcon(SwingLafUtils.emptyIcon);
		iconMenu.populateMenu(menu);
		menuBuilder.addSpacer(MenuBuilder.PRIORITY_HIGH);
		menuBuilder.addItem(menu, MenuBuilder.PRIORITY_HIGH);
	}

	public void populateEditMenu(MenuBuilder menuBuilder)
	{
		// Undo and redo, then a spacer, then copy, cut and paste.
		menuBuilder.addAction(toolBarActions, MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addAction(viewActions, MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addAction(fileActions, MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addAction(formatActions, MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addAction(searchActions, MenuBuilder.PRIORITY_MEDIUM);
	}

	public void populateHelpMenu(MenuBuilder menuBuilder)
	{
		menuBuilder.addAction(helpActions, MenuBuilder.PRIORITY_LOWEST);
	}
}
