// Stand-in for the jclasslib library's BrowserDetailPane (not served): only the members this project calls.
package org.gjt.jclasslib.browser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.gjt.jclasslib.structures.AttributeInfo;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.ClassMember;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.attributes.CodeAttribute;
import org.gjt.jclasslib.structures.attributes.EnclosingMethodAttribute;
import org.gjt.jclasslib.structures.attributes.InnerClassesAttribute;
import org.gjt.jclasslib.structures.attributes.InnerClassesEntry;
import org.gjt.jclasslib.structures.attributes.LineNumberTableAttribute;
import org.gjt.jclasslib.structures.attributes.LineNumberTableEntry;
import org.gjt.jclasslib.structures.attributes.ModuleAttribute;
import org.gjt.jclasslib.structures.attributes.SourceFileAttribute;
import org.gjt.jclasslib.structures.constants.ConstantClassInfo;
import org.gjt.jclasslib.structures.constants.ConstantNameAndTypeInfo;
import org.gjt.jclasslib.util.ColorKey;
import org.gjt.jclasslib.util.UiDefaultsKt;

/**
 * The right side of the browser: the fields of the selected part as a table, constant-pool
 * references shown as links that select the entry, and for a Code attribute the disassembled
 * bytecode below the table.
 */
public class BrowserDetailPane extends JPanel {

    /** One table row; linkIndex is the constant-pool index the value refers to, or 0. */
    private record Row(String name, String value, int linkIndex) {
    }

    private final BrowserComponent browser;
    private final List<Row> rows = new ArrayList<>();
    private BrowserTreePane.Node current;

    private final AbstractTableModel tableModel = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Name" : "Value";
        }

        @Override
        public Object getValueAt(int row, int column) {
            Row r = rows.get(row);
            return column == 0 ? r.name() : r.value();
        }
    };

    BrowserDetailPane(BrowserComponent browser) {
        super(new BorderLayout());
        this.browser = browser;
        createComponents(null);
    }

    /** Builds the pane's components anew, for example after the look and feel changed. */
    public void recreateCurrentPane() {
        createComponents(current);
    }

    void show(BrowserTreePane.Node node) {
        createComponents(node);
    }

    private void createComponents(BrowserTreePane.Node node) {
        current = node;
        rows.clear();
        String code = null;
        if (node != null) {
            try {
                code = fillRows(node.element());
            } catch (InvalidByteCodeException e) {
                rows.add(new Row("Error", e.getMessage(), 0));
            }
        }
        tableModel.fireTableDataChanged();

        removeAll();
        JTable table = createTable();
        JScrollPane tableScrollPane = new JScrollPane(table);
        if (code != null) {
            JTextArea codeArea = new JTextArea(code);
            codeArea.setEditable(false);
            codeArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, codeArea.getFont().getSize()));
            codeArea.setCaretPosition(0);
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScrollPane, new JScrollPane(codeArea));
            split.setResizeWeight(0.2);
            add(split, BorderLayout.CENTER);
        } else {
            add(tableScrollPane, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    private JTable createTable() {
        JTable table = new JTable(tableModel);
        table.setFillsViewportHeight(true);
        table.setDefaultEditor(Object.class, null);
        if (UiDefaultsKt.getTableRowHeight() > 0) {
            table.setRowHeight(UiDefaultsKt.getTableRowHeight());
        }
        table.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                if (!isSelected) {
                    Color color = UiDefaultsKt.getColor(rows.get(row).linkIndex() > 0 ? ColorKey.LINK : ColorKey.VALUE);
                    if (color != null) {
                        setForeground(color);
                    }
                }
                return this;
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0 && table.columnAtPoint(e.getPoint()) == 1 && rows.get(row).linkIndex() > 0) {
                    browser.getTreePane().showConstantPoolEntry(rows.get(row).linkIndex());
                }
            }
        });
        table.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                boolean link = row >= 0 && table.columnAtPoint(e.getPoint()) == 1 && rows.get(row).linkIndex() > 0;
                table.setCursor(Cursor.getPredefinedCursor(link ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
        return table;
    }

    /** Adds the rows for the element; returns the disassembled code for a Code attribute, else null. */
    private String fillRows(Object element) throws InvalidByteCodeException {
        ClassFile classFile = browser.getServices().getClassFile();
        if (element instanceof ClassFile cf) {
            rows.add(new Row("Minor version", String.valueOf(cf.getMinorVersion()), 0));
            rows.add(new Row("Major version", cf.getMajorVersion()
                    + (cf.getMajorVersion() > 44 ? " [Java " + (cf.getMajorVersion() - 44) + "]" : ""), 0));
            rows.add(new Row("Constant pool count", String.valueOf(cf.getConstantPool().length), 0));
            rows.add(new Row("Access flags", hex(cf.getAccessFlags()), 0));
            rows.add(link(cf, "This class", cf.getThisClass()));
            if (cf.getSuperClass() != 0) {
                rows.add(link(cf, "Super class", cf.getSuperClass()));
            } else {
                rows.add(new Row("Super class", "none", 0));
            }
            rows.add(new Row("Interfaces count", String.valueOf(cf.getInterfaces().length), 0));
            rows.add(new Row("Fields count", String.valueOf(cf.getFields().length), 0));
            rows.add(new Row("Methods count", String.valueOf(cf.getMethods().length), 0));
            rows.add(new Row("Attributes count", String.valueOf(cf.getAttributes().length), 0));
        } else if (element instanceof String category) {
            rows.add(new Row(category, "", 0));
        } else if (element instanceof BrowserTreePane.InterfaceIndex interfaceIndex) {
            rows.add(link(classFile, "Interface", interfaceIndex.constantPoolIndex()));
        } else if (element instanceof ConstantClassInfo classInfo) {
            rows.add(link(classFile, "Class name", classInfo.getNameIndex()));
        } else if (element instanceof ConstantNameAndTypeInfo nameAndType) {
            rows.add(link(classFile, "Name", nameAndType.getNameIndex()));
            rows.add(link(classFile, "Descriptor", nameAndType.getDescriptorIndex()));
        } else if (element instanceof CPInfo entry) {
            rows.add(new Row("Tag", entry.getTagVerbose(), 0));
            rows.add(new Row("Value", entry.getVerbose(), 0));
        } else if (element instanceof ClassMember member) {
            rows.add(link(classFile, "Name", member.getNameIndex()));
            rows.add(link(classFile, "Descriptor", member.getDescriptorIndex()));
            rows.add(new Row("Access flags", hex(member.getAccessFlags()), 0));
        } else if (element instanceof AttributeInfo attribute) {
            return fillAttributeRows(classFile, attribute);
        }
        return null;
    }

    private String fillAttributeRows(ClassFile classFile, AttributeInfo attribute) throws InvalidByteCodeException {
        rows.add(link(classFile, "Attribute name", attribute.getAttributeNameIndex()));
        rows.add(new Row("Attribute length", String.valueOf(attribute.getAttributeLength()), 0));
        if (attribute instanceof CodeAttribute code) {
            rows.add(new Row("Maximum stack depth", String.valueOf(code.getMaxStack()), 0));
            rows.add(new Row("Maximum local variables", String.valueOf(code.getMaxLocals()), 0));
            rows.add(new Row("Code length", String.valueOf(code.getCode().length), 0));
            rows.add(new Row("Exception table length", String.valueOf(code.getExceptionTableLength()), 0));
            return ByteCodeDisassembler.disassemble(code.getCode(), classFile);
        } else if (attribute instanceof SourceFileAttribute sourceFile) {
            rows.add(link(classFile, "Source file", sourceFile.getSourceFileIndex()));
        } else if (attribute instanceof LineNumberTableAttribute lineNumbers) {
            for (LineNumberTableEntry entry : lineNumbers.getLineNumberTable()) {
                rows.add(new Row("Start pc " + entry.getStartPc(), "line " + entry.getLineNumber(), 0));
            }
        } else if (attribute instanceof InnerClassesAttribute innerClasses) {
            for (InnerClassesEntry entry : innerClasses.getClasses()) {
                rows.add(link(classFile, "Inner class", entry.getInnerClassInfoIndex()));
                rows.add(link(classFile, "  outer class", entry.getOuterClassInfoIndex()));
                rows.add(link(classFile, "  inner name", entry.getInnerNameIndex()));
                rows.add(new Row("  access flags", hex(entry.getInnerClassAccessFlags()), 0));
            }
        } else if (attribute instanceof EnclosingMethodAttribute enclosingMethod) {
            rows.add(link(classFile, "Class", enclosingMethod.getClassInfoIndex()));
            rows.add(link(classFile, "Method", enclosingMethod.getMethodInfoIndex()));
        } else if (attribute instanceof ModuleAttribute module) {
            rows.add(link(classFile, "Module name", module.getModuleNameIndex()));
        }
        return null;
    }

    /** A row linking to the constant-pool entry at the index, showing "cp_info #n <name>"; 0 shows "none". */
    private static Row link(ClassFile classFile, String name, int index) {
        if (index == 0) {
            return new Row(name, "none", 0);
        }
        String text;
        try {
            text = classFile.getConstantPoolEntryName(index);
        } catch (InvalidByteCodeException e) {
            text = "invalid";
        }
        return new Row(name, "cp_info #" + index + " <" + text + ">", index);
    }

    private static String hex(int flags) {
        return String.format("0x%04x", flags);
    }
}
