/*
 * Extends the check row with a hint panel placed right of the label, shown when the rendered value
 * is a TextTreeItem with non-blank hint text. Keys pressed on the row's components are
 * redispatched to the tree, so the tree's key handling keeps working while the editor sits under
 * the mouse. The base constructor calls initComponents, addListeners and layoutComponents in that
 * order, after storing the tree, so getTree works in initComponents and hintPanel exists before it
 * is laid out.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.TreeEditSupport;
import com.welneria.framework.gui.widgets.StyledTreeLabel;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTree;

import net.miginfocom.swing.MigLayout;

public class HintTreeCellEditor extends TreeItemRenderer {

    private TreeEditSupport hintPanel;
    private TextTreeItem item;

    public HintTreeCellEditor(EditOnSelectTree tree) {
        super(tree);
    }
    
    @Override
    protected EditOnSelectTree getTree() {
        return (EditOnSelectTree)super.getTree();
    }
    
    @Override
    protected void initComponents() {
        super.initComponents();
        hintPanel = new TreeEditSupport("", new JComponent[] {getTree()});
    }
    
    @Override
    public boolean isFocusable() {
        return false;
    }
    
    @Override
    protected void layoutComponents() {
        setOpaque(false);
        // hidemode 3 makes a hidden checkbox or hint panel take no space; the label and hint share
        // the second column through split.
        setLayout(new MigLayout("insets 0, gap 0 0, hidemode 3", "[][grow]", "[]"));
        add(getCheckBox());
        StyledTreeLabel label = getLabel();
        add(label, "split");
        // The gap before the hint matches the label's icon-text gap.
        add(hintPanel, "gapleft " + label.getIconTextGap());
        label.setOpenIcon(Icons.OPEN_ICON);
        label.setClosedIcon(Icons.CLOSED_ICON);
    }
    
    // forwards key presses to the tree
    private class KeyForwarder extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            getTree().dispatchEvent(e);
        }
    }
    
    @Override
    protected void addListeners() {
        super.addListeners();
        
        KeyForwarder keyForwarder = new KeyForwarder();
        getCheckBox().addKeyListener(keyForwarder);
        getLabel().addKeyListener(keyForwarder);
        addKeyListener(keyForwarder);
    }

    @Override
    protected void updateRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
        super.updateRenderer(tree, value, selected, expanded, leaf, row);
        if (value instanceof TextTreeItem) {
            item = (TextTreeItem)value;
            String hint = item.getHint();
            // A hint made only of spaces counts as empty, so the panel is hidden.
            boolean show = hint != null && hint.trim().length() > 0;
            hintPanel.setVisible(show);
            if (show) {
                hintPanel.setHintText(hint);
            }
        }
    }
}
