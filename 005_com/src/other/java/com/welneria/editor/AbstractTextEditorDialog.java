/*
 * Base dialog that hosts one EditorView with OK and Cancel buttons, a tool bar, a menu bar and an
 * optional hint label above the editor. The editor and hint label are created in createButtons,
 * and the tool bar, menus and content panel are then built from the editor and its
 * EditorMenuBuilder. setText2 records the starting text, and cancel compares the current text with
 * it to decide whether to ask before discarding changes. Subclasses supply the editor and the
 * document model, and may resize or wrap the editor.
 */
package com.welneria.editor;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.manifest.config.DocumentModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractTextEditorDialog<E extends EditorView> extends AbstractDialog
{
	protected static final Integer contentGap = ToolBarBuilder.PRIORITY_MEDIUM + 10;
	protected static final Dimension DEFAULT_SIZE = new Dimension(800, 400);
	/**
	 * Text last passed to setText2, which cancel compares against; it stays null until setText2 is
	 * called.
	 */
	private String originalText;
	private PopupMenuUpdater popupListener;
	private E editor;
	private JLabel hintLabel;
	/**
	 * When false, cancel closes without asking and the OK button is disabled.
	 */
	private boolean editable = true;
	
	protected AbstractTextEditorDialog(Window owner)
	{
		super(owner);
	}
	
	@Override
	protected void buildLayout()
	{
		super.buildLayout();
		// The tooltips show the shortcuts: Enter with the platform menu modifier for OK, and the
		// escape keystroke for Cancel.
		getOkButton().setToolTipText(KeyBindings.toDisplayText(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, ShortcutMenu.menuShortcutMask)));
		getCancelButton().setToolTipText(KeyBindings.toDisplayText(getEscapeKeyStroke()));
	}
	
	protected abstract E createEditor();
	
	protected abstract DocumentModel createContext();
	
	public String getText2()
	{
		String text = editor.getText();
		// Whitespace-only text is reported as empty, so "  \n" yields "", while any other text is
		// returned untrimmed.
		return text.trim().length() == 0 ? "" : text;
	}

	public void setText2(String value)
	{
		// If the dialog is not yet displayable, its native peer is created before the text is
		// filled in.
		if(!isDisplayable())
		{
			addNotify();
		}
		this.originalText = value;
		editor.setText(value);
		editor.setCaretPosition(0);
	}
	
	public void closeEditor()
	{
		getEditor().onClose();
	}
	
	public void setHint(String hint)
	{
		hintLabel.setText(hint);
		hintLabel.setVisible(hint != null);
	}
	
	@Override
	protected String createTitle()
	{
		return EditorMessages.getString("edit.title");
	}
	
	@Override
	protected void createButtons()
	{
		super.createButtons();
		hintLabel = new JLabel();
		hintLabel.setAlignmentY(1.0F);
		hintLabel.setVisible(false);
		// The editor is created here rather than in the constructor, and every later use of editor
		// and hintLabel depends on this having run.
		editor = createEditor();
		((JComponent)editor).setPreferredSize(getPreferredSize2());
		JButton helpButton = getHelpButton();
		if(helpButton != null)
		{
			helpButton.putClientProperty("hideHelpButton", Boolean.TRUE);
		}
	}

	@Override
	protected void registerKeyBindings()
	{
		super.registerKeyBindings();
		// Binds Alt+O to the OK button and Alt+C to the Cancel button, active while focus is
		// anywhere in the content pane.
		KeyBindings.registerKeyBinding(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, getOkButton(), (JComponent)getContentPane(), this, KeyEvent.VK_O, KeyEvent.ALT_DOWN_MASK);
		KeyBindings.registerKeyBinding(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, getCancelButton(), (JComponent)getContentPane(), this, KeyEvent.VK_C, KeyEvent.ALT_DOWN_MASK);
	}

	@Override
	protected void addToolBarItems(ToolBarBuilder builder)
	{
		EditorMenuBuilder actionBuilder = editor.getMenuBuilder();
		builder.addPlainButton(actionBuilder.getToolBarActions(), ToolBarBuilder.PRIORITY_MEDIUM);
		builder.addPlainButton(actionBuilder.getViewActions(), ToolBarBuilder.PRIORITY_MEDIUM);
		builder.appendSpacer(ToolBarBuilder.PRIORITY_MEDIUM);
		builder.addPlainButton(actionBuilder.getFileActions(), ToolBarBuilder.PRIORITY_MEDIUM);
		builder.addPlainButton(actionBuilder.getFormatActions(), ToolBarBuilder.PRIORITY_MEDIUM);
		builder.addPlainButton(actionBuilder.getSearchActions(), ToolBarBuilder.PRIORITY_MEDIUM);

		// Help buttons are added only when a help key is set, and at a higher priority than the
		// editing buttons.
		if(getHelpKey() != null)
		{
			builder.appendSpacer(ToolBarBuilder.PRIORITY_HIGH);
			builder.addPlainButton(actionBuilder.getHelpActions(), ToolBarBuilder.PRIORITY_HIGH);
		}
	}
	
	protected Dimension getPreferredSize2()
	{
		return DEFAULT_SIZE;
	}
	
	public E getEditor()
	{
		return editor;
	}

	@Override
	protected void addListeners()
	{
		super.addListeners();
		// createMenu attaches this shared listener to every menu, so it has to exist before any
		// menu is built.
		popupListener = new PopupMenuUpdater();
		EditorMenuHandler imageMenu = new EditorMenuHandler(createContext());
		imageMenu.populateToolBar(getToolBar());
	}
	
	protected JComponent getEditorComponent()
	{
		return editor.asComponent();
	}
	
	@Override
	protected boolean hasMenuBar()
	{
		return true;
	}
	
	@Override
	protected void addMenuItems(MenuBuilder menuBuilder)
	{
		EditorMenuBuilder actionBuilder = editor.getMenuBuilder();
		MenuBuilder settingsBuilder = new MenuBuilder();
		actionBuilder.populateToolBarMenu(settingsBuilder);
		// The Settings and Edit menus get the lowest priority and Help the highest; Help is added
		// only when a help key is set.
		menuBuilder.addItem(createMenu(EditorMessages.getString("settings.menu"), settingsBuilder), MenuBuilder.PRIORITY_LOWEST);

		MenuBuilder editBuilder = new MenuBuilder();
		actionBuilder.populateEditMenu(editBuilder);
		menuBuilder.addItem(createMenu(EditorMessages.getString("edit.menu"), editBuilder), MenuBuilder.PRIORITY_LOWEST);

		if(getHelpKey() != null)
		{
			MenuBuilder helpBuilder = new MenuBuilder();
			actionBuilder.populateHelpMenu(helpBuilder);
			menuBuilder.addItem(createMenu(EditorMessages.getString("help.menu"), helpBuilder), MenuBuilder.PRIORITY_HIGHEST);
		}
	}

	@Override
	protected LayoutMode getLayoutMode()
	{
		return LayoutMode.TOOL_BAR;
	}

	protected JMenu createMenu(String name, MenuBuilder menuBuilder)
	{
		JMenu menu = new ShortcutMenu(name);
		menuBuilder.populateMenu(menu);
		menu.getPopupMenu().addPopupMenuListener(popupListener);
		return menu;
	}
	
	@Override
	protected JComponent getScaledSavedBounds()
	{
		// A single grow-fill column is used, hidemode 3 lets the hidden hint label take no space,
		// and pushy gives the editor all the extra height.
		JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow, fill]"));
		configurePanel(panel);
		hintLabel.setBorder(createBorder());
		panel.add(hintLabel);
		panel.add(wrapEditor(editor), "pushy, grow");
		return panel;
	}
	
	protected CompoundBorder createBorder()
	{
		return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""), BorderFactory.createEmptyBorder(3, 5, 3, 5));
	}
	
	protected JComponent wrapEditor(E editor)
	{
		return (JComponent)editor;
	}
	
	protected void configurePanel(JPanel panel)
	{
	}
	
	@Override
	protected int getBaseWidth()
	{
		return -1;
	}

	@Override
	protected int getBaseHeight()
	{
		return -1;
	}
	
	@Override
	protected void cancel()
	{
		// Worked cases: with an original of "abc" and text "abd", the two differ, so the user is
		// asked; with an original of null and text "   ", the text becomes "", which counts as
		// unchanged, so there is no prompt.
		if(!getText2().equals(originalText) && !((getText2().trim().length() == 0) && (originalText == null)))
		{
			// Declining the confirmation returns without closing; a non-editable dialog closes
			// without asking.
			if(editable && !Dialogs.getInstance().confirm(this, EditorMessages.getString("discard.changes.alert"), null, DialogOption.CANCEL, DialogOption.CANCEL, 3).isConfirmed())
			{
				return;
			}
		}
		super.cancel();
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
		getOkButton().setEnabled(editable);
	}
	
	@Override
	protected Component getInitialFocus()
	{
		return getEditorComponent();
	}
}
