package com.zendeno.frontend.view.tree.treemap.controls;

import com.welneria.framework.gui.treemap.TreeMapComponent;
import com.welneria.framework.report.Exportable;

import java.awt.BorderLayout;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

/**
 * One option of a tree map as a menu of choices; {@link #createComponent(boolean)} gives the same
 * choices as a combo box for a side bar. The chosen value is applied to the tree map of the owner.
 */
abstract class TreeMapOption extends JMenu implements Exportable {
    private final TreeMapSupport owner;
    private final String[] choices;
    private final JRadioButtonMenuItem[] items;
    private int selected;

    TreeMapOption(TreeMapSupport owner, String title, String[] choices, int selected) {
        super(title);
        this.owner = owner;
        this.choices = choices;
        this.selected = selected;
        items = new JRadioButtonMenuItem[choices.length];
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < choices.length; i++) {
            final int index = i;
            items[i] = new JRadioButtonMenuItem(choices[i], i == selected);
            items[i].addActionListener(e -> select(index));
            group.add(items[i]);
            add(items[i]);
        }
    }

    /**
     * Applies the choice with the given index to the tree map.
     */
    protected abstract void apply(TreeMapComponent treeMap, int index);

    public int getSelectedIndex() {
        return selected;
    }

    public void select(int index) {
        selected = index;
        items[index].setSelected(true);
        TreeMapComponent treeMap = owner.getTreeMap();
        if (treeMap != null) {
            apply(treeMap, index);
        }
        firePropertyChange("selectedIndex", -1, index);
    }

    /**
     * The choices as a combo box; with a title the option's name is shown beside it.
     */
    public JComponent createComponent(boolean withTitle) {
        final JComboBox<String> box = new JComboBox<String>(choices);
        box.setSelectedIndex(selected);
        box.addActionListener(e -> {
            if (box.getSelectedIndex() >= 0 && box.getSelectedIndex() != selected) select(box.getSelectedIndex());
        });
        addPropertyChangeListener("selectedIndex", e -> box.setSelectedIndex(selected));
        JPanel panel = new JPanel(new BorderLayout(4, 0));
        panel.setOpaque(false);
        panel.add(withTitle ? new JLabel(getText() + ":") : new JLabel(), BorderLayout.WEST);
        panel.add(box, BorderLayout.CENTER);
        panel.setToolTipText(getText());
        return panel;
    }

    @Override
    public void export(PrintWriter out, File dir) {
        out.print("<p>");
        out.print(getText());
        out.print(": ");
        out.print(choices[selected]);
        out.println("</p>");
    }
}
