package com.app.ui.tree;

import com.app.ui.IconCheckBox;
import com.app.ui.IconEffects;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Cell renderer/editor for items shown in a <tt>CheckTree</tt>: a check box
 * next to a label.
 * <p/>
 * Plain and bold fonts are derived from the check box font so that the
 * <tt>bold</tt> option of an item can be applied.
 */
public class ItemCellRenderer extends JPanel implements TreeCellRenderer, TreeCellEditor, ActionListener
{
	private List<CellEditorListener> editorListeners = new ArrayList<CellEditorListener>();

	private CheckTree tree;

	private JCheckBox checkBox;

	private DefaultTreeCellRenderer labelRenderer;

	private ItemNode currentItem;

	private Font plainFont;

	private Font boldFont;

	private boolean checkBoxVisible = true;

	public ItemCellRenderer(CheckTree tree)
	{
		this.tree = tree;
		createComponents();
		addListeners();
		layoutComponents();
	}

	public void setCheckBoxVisible(boolean visible)
	{
		checkBoxVisible = visible;
	}

	public void actionPerformed(ActionEvent event)
	{
		// Apply the check box state to the current item.
		if (event.getSource() == checkBox)
		{
			// Assumes an ItemNode was edited before; currentItem stays null until
			// getTreeCellEditorComponent gets one.
			currentItem.setSelected(checkBox.isSelected(), tree.isRecursive());
		}
	}
	
/*
 ******************************************************************************
 * TreeCellEditor requirements
 ******************************************************************************
 */

	public void addCellEditorListener(CellEditorListener listener)
	{
		editorListeners.add(listener);
	}

	public void removeCellEditorListener(CellEditorListener listener)
	{
		editorListeners.remove(listener);
	}

	public void cancelCellEditing()
	{
		ChangeEvent event = new ChangeEvent(this);
		for (CellEditorListener listener : editorListeners)
			listener.editingCanceled(event);
	}

	public boolean stopCellEditing()
	{
		ChangeEvent event = new ChangeEvent(this);
		for (CellEditorListener listener : editorListeners)
			listener.editingStopped(event);
		return true;
	}

	public ItemNode getCurrentItem()
	{
		return currentItem;
	}

	public Object getCellEditorValue()
	{
		return currentItem == null ? null : currentItem.getUserObject();
	}

	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded,
		boolean leaf, int row)
	{
		// Cache the last edited node for future use.
		if (value instanceof ItemNode)
			currentItem = (ItemNode) value;
		// Initialize view like in renderer.
		TreePath selection = tree.getSelectionPath();
		// The focus argument passed on is whether this value is the tree's selected node.
		boolean isSelected = selection != null && selection.getLastPathComponent() == value;
		getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, isSelected);

		// Transfer focus to checkbox of edited component.
		checkBox.requestFocus();
		// One panel is reused for every cell; it shows whichever value was rendered last.
		return this;
	}

	public boolean isCellEditable(EventObject anEvent)
	{
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent)
	{
		// Returning false keeps a click that starts editing from also changing the row selection.
		return false;
	}
	
/*
 ******************************************************************************
 * TreeCellRenderer requirements
 ******************************************************************************
 */

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
		boolean leaf, int row, boolean hasFocus)
	{
		// Initialize main label.
		Icon openIcon, closedIcon, leafIcon;
		Object label;
		if (value instanceof ItemNode)
		{
			// Custom label means the node is item and has check-box.
			ItemNode item = (ItemNode) value;
			label = item.getLabel();

			// Acquire icons and disable if tree is disabled.
			openIcon = disabledIcon(item.getOpenIcon());
			closedIcon = disabledIcon(item.getClosedIcon());
			leafIcon = disabledIcon(item.getLeafIcon());

			// Setup font, check-box state and visibility.
			labelRenderer.setFont(item.isBold() ? boldFont : plainFont);
			checkBox.setSelected(item.isSelected());
			checkBox.setVisible(checkBoxVisible);
		}
		else
		{
			// It's not an item - just return default label.
			label = value;
			openIcon = closedIcon = leafIcon = null;
			checkBox.setVisible(false);
		}

		// Only checkable values get enabled state; for other values the check box keeps its last
		// enabled state but is hidden.
		if (value instanceof CheckableItem)
		{
			// The check box is greyed if either the tree or the item is disabled.
			checkBox.setEnabled(this.tree.isEnabled() && ((CheckableItem) value).isEnabled());
		}

		// Setup main label and panel.
		labelRenderer.setOpenIcon(openIcon);
		labelRenderer.setClosedIcon(closedIcon);
		labelRenderer.setLeafIcon(leafIcon);
		labelRenderer
			.getTreeCellRendererComponent(tree, label, selected, expanded, leaf, row, selected /* hasFocus */);
		// Each value can have a different label width, so the layout is redone before the panel is
		// returned.
		invalidate();
		validate();

		return this;
	}

	private Icon disabledIcon(Icon icon)
	{
		// Icons are greyed only while the tree is disabled; null icons pass through.
		return icon == null || tree.isEnabled() ? icon : IconEffects.toGray(icon, this);
	}
	
/*
 ******************************************************************************
 * Event dispatching
 ******************************************************************************
 */

	/**
	 * Returns <tt>true</tt> if point is located over label. Used by
	 * <tt>MouseHandler</tt> to verify if mouse was pressed over label.
	 */
	public boolean isOnLabel(Point point)
	{
		// Points at or left of the check box's right edge belong to the check box.
		return point.x > checkBox.getWidth();
	}

/*
 ******************************************************************************
 * Implementation
 ******************************************************************************
 */

	/**
	 * Creates components and fonts.
	 */
	private void createComponents()
	{
		labelRenderer = new DefaultTreeCellRenderer();
		checkBox = new IconCheckBox();
		checkBox.setOpaque(false);
		// Neither the check box nor the panel takes focus, so keys keep reaching the tree.
		checkBox.setFocusable(false);
		setFocusable(false);

		// Fonts are derived from the check box font.
		plainFont = checkBox.getFont().deriveFont(Font.PLAIN);
		// Derived once at construction; later font changes on the check box are not picked up.
		boldFont = checkBox.getFont().deriveFont(Font.BOLD);
	}

	private void addListeners()
	{
		checkBox.addActionListener(this);
		KeyForwarder forwarder = new KeyForwarder();
		checkBox.addKeyListener(forwarder);
		labelRenderer.addKeyListener(forwarder);
		addKeyListener(forwarder);
	}

	private void layoutComponents()
	{
		setLayout(new BorderLayout());
		setOpaque(false);
		add(checkBox, BorderLayout.WEST);
		add(labelRenderer, BorderLayout.EAST);
	}

	private class KeyForwarder extends KeyAdapter
	{
		public void keyPressed(KeyEvent event)
		{
			// Editing ends first so the tree, not the editor, handles the forwarded key.
			getTree(ItemCellRenderer.this).stopEditing();
			getTree(ItemCellRenderer.this).dispatchEvent(event);
		}
	}

	static CheckTree getTree(ItemCellRenderer renderer)
	{
		return renderer.tree;
	}

}
