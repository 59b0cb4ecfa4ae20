package com.zendeno.frontend.session.jre.config;

import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.platform.PlatformUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * The table of configured JVMs in the JRE dialog: a name column that can be edited and the Java
 * home of each JVM, with buttons to add a JVM from its home directory and to remove the selected
 * one. It works on copies, so nothing changes in the settings until the dialog stores getJvms().
 */
public class JreListPanel extends JPanel {
    public static final String ADD_BUTTON_NAME = "addJre";
    public static final String REMOVE_BUTTON_NAME = "removeJre";

    private final List<JreInstall> jvms = new ArrayList<>();
    private final JvmTableModel tableModel = new JvmTableModel();
    private final JTable table = new JTable(tableModel);
    private final JButton addButton = new JButton(FrontendMessages.getText("jre.config.add.action", "Add ..."));
    private final JButton removeButton = new JButton(FrontendMessages.getText("jre.config.remove.action", "Remove"));
    private File lastDirectory;

    public JreListPanel() {
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setName("jres");
        addButton.setName(ADD_BUTTON_NAME);
        removeButton.setName(REMOVE_BUTTON_NAME);
        addButton.addActionListener(e -> addJvm());
        removeButton.addActionListener(e -> removeSelectedJvm());
        table.getSelectionModel().addListSelectionListener(e -> removeButton.setEnabled(table.getSelectedRow() >= 0));
        removeButton.setEnabled(false);

        setLayout(new MigLayout("insets 0", "[grow][]", "[][][grow]"));
        add(new JScrollPane(table), "spany 3, grow, push");
        add(addButton, "sgx buttons, wrap");
        add(removeButton, "sgx buttons, wrap");
    }

    /**
     * Shows copies of the given JVMs; the previous content and selection are dropped.
     */
    public void loadJvms(List<JreInstall> configuredJvms) {
        stopEditing();
        jvms.clear();
        for (JreInstall jvm : configuredJvms) {
            jvms.add((JreInstall) jvm.clone());
        }
        tableModel.fireTableDataChanged();
    }

    /**
     * @return the edited JVMs in table order
     */
    public List<JreInstall> getJvms() {
        return new ArrayList<>(jvms);
    }

    /**
     * @return the JVM of the selected row, or null if no row is selected
     */
    public JreInstall getSelectedJvm() {
        int row = table.getSelectedRow();
        return row >= 0 ? jvms.get(table.convertRowIndexToModel(row)) : null;
    }

    /**
     * @return the id of the JVM of the selected row, empty if no row is selected
     */
    public String getSelectedJvmId() {
        JreInstall jvm = getSelectedJvm();
        return jvm == null ? "" : jvm.getId();
    }

    /**
     * Commits a name that is being edited. A name made only of whitespace is not accepted.
     *
     * @return false if the edit cannot be committed
     */
    public boolean stopEditing() {
        return table.getCellEditor() == null || table.getCellEditor().stopCellEditing();
    }

    public void cancelEditing() {
        if (table.getCellEditor() != null) {
            table.getCellEditor().cancelCellEditing();
        }
    }

    private void addJvm() {
        DirectoryChooser chooser = DirectoryChooser.create()
                .parent(this)
                .currentDirectory(lastDirectory)
                .title(FrontendMessages.getText("choose.jdk.home.title", "Choose JDK home directory"));
        if (!chooser.select()) {
            return;
        }
        File directory = chooser.getSelectedDirectory();
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        lastDirectory = directory.getParentFile();
        // A macOS bundle keeps the Java home below Contents/Home.
        File bundleHome = new File(directory, "Contents/Home");
        if (bundleHome.isDirectory()) {
            directory = bundleHome;
        }

        File binDir = new File(directory, "bin");
        if (!new File(binDir, PlatformUtils.getJavawName()).isFile()) {
            JOptionPane.showMessageDialog(this,
                    FrontendMessages.getText("no.usable.jvm.message", "The selected directory does not contain a Java virtual machine."),
                    FrontendMessages.getText("no.usable.jvm.title", "Invalid JVM"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        JreInstall jvm = new JreInstall();
        jvm.setHome(directory.getAbsolutePath());
        readRelease(jvm, directory);
        // Without the documentation tool in bin the home is a runtime only.
        jvm.setJre(!new File(binDir, PlatformUtils.getJavadocName()).isFile());
        jvm.updateModes();
        jvm.updateName();
        if (jvm.getName().trim().isEmpty()) {
            jvm.setName(directory.getName());
        }
        makeNameUnique(jvm);

        jvms.add(jvm);
        int row = jvms.size() - 1;
        tableModel.fireTableRowsInserted(row, row);
        table.getSelectionModel().setSelectionInterval(row, row);
    }

    /**
     * Appends " (1)", " (2)", ... to the name of a new JVM while another JVM has that name.
     */
    private void makeNameUnique(JreInstall jvm) {
        String baseName = jvm.getName();
        String name = baseName;
        int number = 0;
        while (isNameTaken(name)) {
            name = baseName + " (" + (++number) + ")";
        }
        jvm.setName(name);
    }

    private boolean isNameTaken(String name) {
        for (JreInstall other : jvms) {
            if (other.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes version and vendor from the release file of the Java home, if it has one.
     */
    private static void readRelease(JreInstall jvm, File home) {
        File releaseFile = new File(home, "release");
        if (!releaseFile.isFile()) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(releaseFile)) {
            properties.load(in);
        } catch (IOException e) {
            return;
        }
        jvm.setVersion(unquote(properties.getProperty("JAVA_VERSION", "")));
        jvm.setVendor(unquote(properties.getProperty("IMPLEMENTOR", "")));
    }

    private static String unquote(String value) {
        value = value.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    private void removeSelectedJvm() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        cancelEditing();
        int index = table.convertRowIndexToModel(row);
        jvms.remove(index);
        tableModel.fireTableRowsDeleted(index, index);
    }

    private class JvmTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return jvms.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0
                    ? FrontendMessages.getText("jre.config.name.column", "Name")
                    : FrontendMessages.getText("jre.config.home.column", "Java home");
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            JreInstall jvm = jvms.get(row);
            return column == 0 ? jvm.getName() : jvm.getHome();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            String name = value == null ? "" : value.toString().trim();
            if (column == 0 && !name.isEmpty()) {
                jvms.get(row).setName(name);
                fireTableCellUpdated(row, column);
            }
        }
    }
}
