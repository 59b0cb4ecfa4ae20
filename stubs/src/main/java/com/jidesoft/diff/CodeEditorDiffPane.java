// Stand-in for the commercial JIDE class of this name (com.jidesoft.diff), written only with the members this project calls.
package com.jidesoft.diff;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.SyntaxStyle;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Compares two texts line by line and shows them side by side in two {@link CodeEditor}s: changed
 * lines, lines only on the right (inserted) and lines only on the left (deleted) get their own
 * background; the toolbar actions go to the first, previous, next and last change.
 */
public class CodeEditorDiffPane extends JPanel {
    private static final int CHANGED = 90;
    private static final int INSERTED = 91;
    private static final int DELETED = 92;
    protected final Map<String, Action> _actions = new LinkedHashMap<>();
    private final CodeEditor fromEditor;
    private final CodeEditor toEditor;
    private final JLabel fromTitle = new JLabel();
    private final JLabel toTitle = new JLabel();
    private String fromText = "";
    private String toText = "";
    private Color changedColor = new Color(190, 232, 252);
    private Color insertedColor = new Color(196, 255, 196);
    private Color deletedColor = new Color(220, 220, 220);
    private final List<int[]> changes = new ArrayList<>();
    private int currentChange = -1;

    public CodeEditorDiffPane() {
        super(new BorderLayout());
        fromEditor = createEditor();
        toEditor = createEditor();
        customizeEditor(fromEditor, 0);
        customizeEditor(toEditor, 1);
        addAction("firstChange", "First Change", () -> goTo(0));
        addAction("previousChange", "Previous Change", () -> goTo(currentChange - 1));
        addAction("nextChange", "Next Change", () -> goTo(currentChange + 1));
        addAction("lastChange", "Last Change", () -> goTo(changes.size() - 1));
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (Action a : _actions.values()) {
            JButton b = toolBar.add(a);
            if (a.getValue(Action.SMALL_ICON) != null) {
                b.setText(null);
                b.setToolTipText((String) a.getValue(Action.NAME));
            }
        }
        JPanel editors = new JPanel(new GridLayout(1, 2, 4, 0));
        editors.add(titled(fromTitle, fromEditor));
        editors.add(titled(toTitle, toEditor));
        add(toolBar, BorderLayout.NORTH);
        add(editors, BorderLayout.CENTER);
    }

    private static JPanel titled(JLabel title, CodeEditor editor) {
        JPanel p = new JPanel(new BorderLayout());
        title.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        p.add(title, BorderLayout.NORTH);
        p.add(editor, BorderLayout.CENTER);
        return p;
    }

    private void addAction(String key, String name, Runnable run) {
        Action a = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
        Action customized = customizeAction(a, key);
        _actions.put(key, customized != null ? customized : a);
    }

    /** Makes one of the two editors. */
    protected CodeEditor createEditor() {
        return new CodeEditor();
    }

    /** Sets up an editor (side 0 is the left one); read only by default. */
    protected void customizeEditor(CodeEditor editor, int side) {
        editor.setEditable(false);
    }

    /** Lets a subclass change an action (icon, text) before it goes into the toolbar. */
    protected Action customizeAction(Action action, String actionKey) {
        return action;
    }

    public void setFromTitle(String title) {
        fromTitle.setText(title);
    }

    public void setToTitle(String title) {
        toTitle.setText(title);
    }

    public void setFromText(String text) {
        fromText = text == null ? "" : text;
    }

    public void setToText(String text) {
        toText = text == null ? "" : text;
    }

    public void setChangedColor(Color color) {
        changedColor = color;
    }

    public void setInsertedColor(Color color) {
        insertedColor = color;
    }

    public void setDeletedColor(Color color) {
        deletedColor = color;
    }

    /** Compares the two texts and shows the result. */
    public void diff() {
        fromEditor.setText(fromText);
        toEditor.setText(toText);
        for (CodeEditor e : new CodeEditor[]{fromEditor, toEditor}) {
            e.getStyles().addStyle(CHANGED, new SyntaxStyle(changedColor, null, null));
            e.getStyles().addStyle(INSERTED, new SyntaxStyle(insertedColor, null, null));
            e.getStyles().addStyle(DELETED, new SyntaxStyle(deletedColor, null, null));
            e.getMarkerModel().clearMarkers();
        }
        String[] a = fromText.split("\n", -1);
        String[] b = toText.split("\n", -1);
        int[][] lcs = new int[a.length + 1][b.length + 1];
        for (int i = a.length - 1; i >= 0; i--) {
            for (int j = b.length - 1; j >= 0; j--) {
                lcs[i][j] = a[i].equals(b[j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        changes.clear();
        int i = 0;
        int j = 0;
        while (i < a.length || j < b.length) {
            if (i < a.length && j < b.length && a[i].equals(b[j])) {
                i++;
                j++;
                continue;
            }
            int si = i;
            int sj = j;
            while ((i < a.length || j < b.length) && !(i < a.length && j < b.length && a[i].equals(b[j]))) {
                if (j >= b.length || (i < a.length && lcs[i + 1][j] >= lcs[i][j + 1])) {
                    i++;
                } else {
                    j++;
                }
            }
            int type = si == i ? INSERTED : sj == j ? DELETED : CHANGED;
            mark(fromEditor, si, i, type);
            mark(toEditor, sj, j, type);
            changes.add(new int[]{si, sj});
        }
        currentChange = -1;
        repaint();
    }

    private static void mark(CodeEditor editor, int fromLine, int toLine, int type) {
        if (toLine <= fromLine) {
            return;
        }
        int start = editor.getLineStartOffset(fromLine);
        int end = editor.getLineStartOffset(toLine - 1) + editor.getLineText(toLine - 1).length();
        if (start >= 0) {
            editor.getMarkerModel().addMarker(start, Math.max(start, end), type, "");
        }
    }

    /** Goes to the first difference. */
    public void firstChange() {
        goTo(0);
    }

    private void goTo(int index) {
        if (changes.isEmpty()) {
            return;
        }
        currentChange = Math.max(0, Math.min(index, changes.size() - 1));
        int[] change = changes.get(currentChange);
        show(fromEditor, change[0]);
        show(toEditor, change[1]);
    }

    private static void show(CodeEditor editor, int line) {
        int offset = editor.getLineStartOffset(Math.min(line, editor.getLineCount() - 1));
        if (offset >= 0) {
            editor.setCaretPosition(offset);
            editor.scrollToCaret();
        }
    }
}
