/*
 * A panel holding a checkbox and a styled label that serves both as the tree's cell renderer and
 * as its cell editor. Each use fills the panel from a value through updateRenderer and then lays
 * it out again. As editor it also remembers the node, so a checkbox click writes the new state to
 * that node and reopens the edit to show it. Edit stop and cancel are only broadcast to registered
 * listeners, and search highlighting is handed to the label. Subclasses shape the panel through
 * initComponents, addListeners and layoutComponents, which the constructor calls in that order
 * after storing the tree.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.IconUtil;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.search.Searchable;
import com.welneria.framework.gui.search.SearchPattern;
import com.welneria.framework.gui.widgets.StyledTreeCell;
import com.welneria.framework.gui.widgets.StyledTreeLabel;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Displays a text string and checkbox for selection, for use in ItemTrees
 */
public class TreeItemRenderer extends JPanel implements StyledTreeCell, Searchable, ActionListener, TreeCellEditor, TreeCellRenderer {

    /**
     * UIManager key swapped while a selected label paints, then restored.
     */
    private static final String SHADOW_KEY = "Label.disabledShadow";
    
	/**
	 * Kept in add order with duplicates allowed, so a listener added twice is notified twice.
	 */
	private List<CellEditorListener> editorListeners = new ArrayList<>();

    private BaseTree tree;
    private JCheckBox checkBox;
    private StyledTreeLabel label;
    /**
     * The node last given to getTreeCellEditorComponent; the rendering path does not change it.
     */
    private TreeItemNode node;
    private Font plainFont;
    private Font boldFont;
    private boolean showCheckBox = true;
	/**
	 * Guards against re-entering invalidate and validate if relayout leads back into
	 * getTreeCellRendererComponent.
	 */
	private boolean updating;

    public TreeItemRenderer(BaseTree tree) {
        this.tree = tree;
        initComponents();
        addListeners();
        layoutComponents();
    }
    
    @Override
    public StyledLabel getStyledLabel() {
        return label;
    }
    
    protected BaseTree getTree() {
        return tree;
    }

    protected JCheckBox getCheckBox() {
        return checkBox;
    }

    protected StyledTreeLabel getLabel() {
        return label;
    }
    
    public void setShowCheckBox(boolean b) {
        this.showCheckBox = b;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == checkBox) {
            // The tree's recursiveToggle decides whether children follow; stopping and restarting
            // the edit rebuilds the editor from the node's new state.
            node.setChecked(checkBox.isSelected(), tree.isRecursiveToggle());
            tree.stopEditing();
            tree.startEditingAtPath(new TreePath(node.getPath()));
        }
    }

	@Override
	public void addCellEditorListener(CellEditorListener l) {
		editorListeners.add(l);
	}

	@Override
	public void removeCellEditorListener(CellEditorListener l) {
		editorListeners.remove(l);
	}

	@Override
	public void cancelCellEditing() {
		ChangeEvent e = new ChangeEvent(this);
        for (CellEditorListener l : editorListeners) {
			l.editingCanceled(e);
        }
	}

	@Override
	public boolean stopCellEditing() {
		ChangeEvent e = new ChangeEvent(this);
        // A failing listener is ignored so later listeners still run; returning true means
        // stopping an edit is never refused.
        for (CellEditorListener l : editorListeners) {
        	try {
        		l.editingStopped(e);
        	} catch (Exception x) {
        	}
        }
		return true;
	}

    @Override
    public void clearHighlight() {
        label.clearHighlight();
    }

    @Override
    public void highlight(SearchPattern pattern, TreePath selectionPath) {
        label.highlight(pattern, selectionPath);
    }

    @Override
    public String[] getSearchTexts() {
        // Returns the text of the value most recently rendered, since one panel serves every row.
        return new String[] {label.getText()};
    }
	
	public TreeItemNode getNode() {
	    return node;
	}
	
	@Override
	public Object getCellEditorValue() {
	    // Returns the node's own user object, the TreeItem, so committing an edit hands the same
	    // item back to the model.
	    return node == null ? null : node.getUserObject();
	}
	
	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
        if (value instanceof TreeItemNode) {
            node = (TreeItemNode)value;
        }
        TreePath selectionPath = tree.getSelectionPath();
        // The focus flag is true only when this value is the selection's last path component.
        getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, selectionPath != null && selectionPath.getLastPathComponent() == value);
        checkBox.setVisible(showCheckBox && node.isToggleable());
        if (showCheckBox) {
            checkBox.requestFocus();
        }
	    return this;
	}

	@Override
	public boolean isCellEditable(EventObject anEvent) {
		// Any event may open an edit, which BaseTree relies on to edit the hovered row.
		return true;
	}

	@Override
	public boolean shouldSelectCell(EventObject anEvent) {
	    // Opening an edit never changes the selection, so hovering leaves it alone.
	    return false;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Fills the panel first and then lays it out once; a nested call made during validate
        // skips the relayout.
        updateRenderer(tree, value, selected, expanded, leaf, row);
		if (!updating) {
			updating = true;
			try {
				invalidate();
				validate();
			} finally {
				updating = false;
			}
		}
		return this;
	}
	
	/**
	 * Hook for subclasses to update the displayed state for a value
	 */
	protected void updateRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
        Icon normalIcon;
        Icon openIcon;
        Icon closedIcon;
        // Icons are dimmed through disabledIcon when the tree is disabled; values that are not
        // TreeItemNodes get no icons and no checkbox.
        if (value instanceof TreeItemNode) {
            TreeItemNode node = (TreeItemNode)value;
            normalIcon = disabledIcon(node.getNormalIcon());
            openIcon = disabledIcon(node.getOpenIcon());
            closedIcon =  disabledIcon(node.getClosedIcon());
            label.setFont(node.isBold() ? boldFont : plainFont);
            checkBox.setSelected(node.isChecked());
            checkBox.setVisible(showCheckBox && node.isToggleable());
        } else {
            normalIcon = openIcon = closedIcon = null;
            checkBox.setVisible(false);
        }
        
        Object displayValue;
        if (value instanceof TreeItem) {
            displayValue = ((TreeItem)value).getDisplayValue();
        } else {
            displayValue = value;
        }
        
        label.setOpenIcon(normalIcon);
        label.setClosedIcon(openIcon);
        label.setLeafIcon(closedIcon);
        // selected is passed as both the selected and the focus flag of the label.
        label.getTreeCellRendererComponent(tree, displayValue, selected, expanded, leaf, row, selected);
        
        if (value instanceof TreeItem) {
            TreeItem item = (TreeItem)value;
            // The checkbox is enabled only when the tree and the item are enabled and the item is
            // checkable; a non-checkable item also greys its label.
            checkBox.setEnabled(this.tree.isEnabled() && item.isEnabled() && item.isCheckable());
            if (!item.isCheckable()) {
                label.setEnabled(false);
            }
        }
	}
	
	private Icon disabledIcon(Icon icon) {
	    // Icons pass through unchanged while the tree is enabled, and a null icon stays null.
	    if (icon != null && !tree.isEnabled()) {
	        return IconUtil.getDisabledIcon(icon, this);
	    }
	    return icon;
	}

    public boolean isOverLabel(Point p) {
        // p must be in this panel's coordinates, as BaseTree's getCellPoint produces after laying
        // out the panel for the row.
        return label.getBounds().contains(p);
    }

    protected void initComponents() {
        label = new StyledTreeLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                if (selected) {
                    // paint the disabled shadow in the selection background color
                    Color oldColor = UIManager.getColor(SHADOW_KEY);
                    try {
                        // While painting, the disabled shadow uses the selection background; if
                        // the key had no old value, it keeps the selection color afterwards.
                        UIManager.put(SHADOW_KEY, getBackgroundSelectionColor());
                        super.paintComponent(g);
                    } finally {
                        if (oldColor != null) {
                            UIManager.put(SHADOW_KEY, oldColor);
                        }
                    }
                } else {
                    super.paintComponent(g);
                }
            }
            
            @Override
            protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // StyledText replaces the label with its styled markup; StyledValue renders its
                // inner value and then applies its style ranges; any other value renders normally.
                if (value instanceof StyledLabelUtil.StyledText) {
                	StyledLabelBuilder.setStyledText(this, ((StyledLabelUtil.StyledText)value).getText());
                } else if (value instanceof StyledLabelUtil.StyledValue) {
                    StyledLabelUtil.StyledValue sv = (StyledLabelUtil.StyledValue)value;
                    super.customizeStyledLabel(tree, sv.getValue(), selected, expanded, leaf, row, hasFocus);
                    setStyleRanges(sv.getStyleRanges());
                } else {
                    super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
                } 
            }
        };
        checkBox = new JCheckBox();
        if (GuiUtils.isDarkLookAndFeel()) {
            checkBox.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 4));
        }
        checkBox.setOpaque(false);
        
        // Neither the checkbox nor the panel takes keyboard focus, so focus stays on the tree.
        checkBox.setFocusable(false);
        setFocusable(false);
        
        // Both fonts derive from the checkbox font, so bold and plain rows share size and family.
        plainFont = checkBox.getFont().deriveFont(Font.PLAIN);
        boldFont = checkBox.getFont().deriveFont(Font.BOLD);
    }

    protected void addListeners() {
        checkBox.addActionListener(this);
    }

    protected void layoutComponents() {
        // hidemode 3 drops a hidden checkbox from the layout, and the 0 gap puts the label right
        // against it.
        setLayout(new MigLayout("insets 0, hidemode 3", "[]0[]"));
        setOpaque(false);
        add(checkBox);
        add(label);
    }

    protected boolean isOnToggleArea(Point p) {
        // True for the first 16 pixels of the label; with the label at x = 20, points with x from
        // 20 to 35 within the label's height qualify.
        return isOverLabel(p) && p.x - label.getX() < 16;
    }

    public String getTooltipAt(Point p) {
        // Always null here; BaseTree passes in a point from getCellPoint.
        return null;
    }
}
