package com.zendeno.frontend.tags;

import com.welneria.framework.gui.ButtonFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * An editable, ordered list of file system paths of the session settings page (class path,
 * source path, native library path): add through a file chooser, remove, move up and down.
 */
public abstract class PathListPanel extends JPanel {

    private static File lastDirectory;

    private final Window owner;
    private final DefaultListModel<String> model = new DefaultListModel<>();
    private final JList<String> list = new JList<>(model);

    protected PathListPanel(Window owner) {
        super(new BorderLayout(5, 0));
        this.owner = owner;
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        add(new JScrollPane(list), BorderLayout.CENTER);

        JButton addButton = ButtonFactory.createButton();
        addButton.setText("Add");
        addButton.addActionListener(e -> addPaths());
        JButton removeButton = ButtonFactory.createButton();
        removeButton.setText("Remove");
        removeButton.addActionListener(e -> removeSelected());
        JButton upButton = ButtonFactory.createButton();
        upButton.setText("Up");
        upButton.addActionListener(e -> moveSelected(-1));
        JButton downButton = ButtonFactory.createButton();
        downButton.setText("Down");
        downButton.addActionListener(e -> moveSelected(1));
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 3));
        buttons.add(addButton);
        buttons.add(removeButton);
        buttons.add(upButton);
        buttons.add(downButton);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
    }

    /**
     * @return the JFileChooser selection mode of the add button
     */
    protected abstract int getSelectionMode();

    protected abstract String getChooserTitle();

    public List<String> getPaths() {
        List<String> paths = new ArrayList<>(model.size());
        for (int i = 0; i < model.size(); i++) {
            paths.add(model.get(i));
        }
        return paths;
    }

    public void setPaths(List<String> paths) {
        model.clear();
        if (paths != null) {
            for (String path : paths) {
                model.addElement(path);
            }
        }
    }

    private void addPaths() {
        JFileChooser chooser = new JFileChooser(lastDirectory);
        chooser.setDialogTitle(getChooserTitle());
        chooser.setFileSelectionMode(getSelectionMode());
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(owner != null ? owner : this) == JFileChooser.APPROVE_OPTION) {
            lastDirectory = chooser.getCurrentDirectory();
            for (File file : chooser.getSelectedFiles()) {
                // A path already in the list is not added a second time.
                if (!model.contains(file.getPath())) {
                    model.addElement(file.getPath());
                }
            }
        }
    }

    private void removeSelected() {
        int[] indices = list.getSelectedIndices();
        for (int i = indices.length - 1; i >= 0; i--) {
            model.remove(indices[i]);
        }
    }

    private void moveSelected(int offset) {
        int index = list.getSelectedIndex();
        int target = index + offset;
        if (index < 0 || target < 0 || target >= model.size()) {
            return;
        }
        String path = model.remove(index);
        model.add(target, path);
        list.setSelectedIndex(target);
    }
}
