/*
 * A context-menu list of stack frames, placed inside a scroll pane that is itself wrapped in an
 * overlay. Its entries are plain strings or StackEntry objects carrying an icon. Each selection
 * change parses the selected text back into a class name, a method name and a JVM parameter
 * descriptor. That result enables Show Source and Show Bytecode, which pass the location to
 * FrontendApplication, and a double-click runs Show Source. A model holding only the empty-trace
 * placeholder is emptied, and an overlay label is shown instead.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.ContextMenuList;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.quicksearch.StyledListRenderer;
import com.jidesoft.swing.DefaultOverlayable;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

public class StackTraceList extends ContextMenuList<Object> {
    
    private static final ImageIcon SOURCE_ICON = IconLoader.load("source_16.png");
    private static final ImageIcon BYTECODE_ICON = IconLoader.load("bytecode_16.png");

    /**
     * The frame passed when opening source or bytecode, which also supplies the session
     * configuration.
     */
    private SessionFrame session;
    private ShowSourceAction showSourceAction;
    private ShowBytecodeAction showBytecodeAction;
    private JScrollPane scrollPane;
    private DefaultOverlayable overlayable;

    /**
     * A list element with its own icon; when source is false its text is never parsed, so both
     * actions stay disabled while it is selected. toString returns the text so the styled renderer
     * displays it.
     */
    public static class StackEntry {
        
        private final String text;
        private final Icon icon;
        private final boolean source;
        
        public StackEntry(String text, Icon icon, boolean source) {
            this.text = text;
            this.icon = icon;
            this.source = source;
        }
        
        public String getText() {
            return text;
        }
        
        public Icon getIcon() {
            return icon;
        }
        
        public boolean isSource() {
            return source;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public StackTraceList(SessionFrame session) {
        initialize(session);
    }

    public StackTraceList(Object[] listData, SessionFrame session) {
        super(listData);
        initialize(session);
    }

    /**
     * This is the component to add to a layout: the list already sits inside the scroll pane
     * inside the overlay.
     */
    public JComponent getDisplayComponent() {
        return overlayable;
    }

    @Override
    public void setModel(ListModel<Object> model) {
        // Hidden first, so the overlay reappears only if the new model is the placeholder case.
        overlayable.setOverlayVisible(false);
        // A DefaultListModel is required so the placeholder can be removed. For example,
        // StackTraceFormatter.fillModel with an empty frame list leaves only EMPTY_TRACE_MESSAGE;
        // that model is emptied here, which changes the caller's model, and the "Enable CPU
        // recording" label is shown over the empty list.
        boolean showOverlay = (model instanceof DefaultListModel) && (model.getSize() == 1) &&
                model.getElementAt(0).equals(StackTraceFormatter.EMPTY_TRACE_MESSAGE);
        if (showOverlay) {
            ((DefaultListModel) model).removeAllElements();
        }
        super.setModel(model);
        overlayable.setOverlayVisible(showOverlay);
    }

    @Override
    protected void onDoubleClick() {
        // Uses the same action as the menu, so a double-click on an unparsable entry does nothing.
        showSourceAction.actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    protected void populateMenu(MenuBuilder mb) {
        mb.addAction(showSourceAction, MenuBuilder.PRIORITY_NORMAL);
        mb.addAction(showBytecodeAction, MenuBuilder.PRIORITY_NORMAL);
    }

    private void initialize(SessionFrame session) {
        this.session = session;
        showSourceAction = new ShowSourceAction();
        showBytecodeAction = new ShowBytecodeAction();
        setCellRenderer(new StackEntryRenderer());
        // Both actions are enabled only while the selection parses to a source location.
        addListSelectionListener(event -> {
            boolean enabled = getSelectedLocation() != null;
            showBytecodeAction.setEnabled(enabled);
            showSourceAction.setEnabled(enabled);
        });
        scrollPane = new JScrollPane(this);
        // The width of 10 only sets a small preferred width, so the surrounding layout decides the
        // actual width; the height asks for 300 px.
        scrollPane.setPreferredSize(new Dimension(10, 300));
        overlayable = new DefaultOverlayable(scrollPane);
        JLabel label = new JLabel("Enable CPU recording to see stack traces");
        label.setEnabled(false);
        overlayable.addOverlayComponent(label, 0);
        overlayable.setOverlayVisible(false);
    }

    /**
     * Plain strings are always parsed, a StackEntry only when its source flag is set; any other
     * value, including an empty selection, gives null.
     */
    private SourceLocation getSelectedLocation() {
        Object selection = getSelectedValue();
        if (selection instanceof StackEntry) {
            StackEntry entry = (StackEntry) selection;
            if (entry.isSource()) {
                return parseLocation(entry.getText());
            }
        } else {
            if (selection instanceof String) {
                return parseLocation((String) selection);
            }
        }
        return null;
    }

    /**
     * Example: "com.foo.Bar.run(int, java.lang.String[]) (line: 42)" loses its line suffix, then
     * splits into class "com.foo.Bar", method "run" and descriptor "(I[Ljava/lang/String;)".
     */
    private SourceLocation parseLocation(String text) {
        int pos = text.lastIndexOf(StackTraceFormatter.LINE_SUFFIX);
        // Uses > 0, so text that starts with the suffix is left intact.
        if (pos > 0) {
            text = text.substring(0, pos);
        }
        pos = text.indexOf('(');
        int end = text.lastIndexOf(')');
        // Both parentheses are needed; the empty-trace placeholder has neither, so it yields null.
        if ((pos >= 0) && (end >= 0)) {
            int dotPos = text.substring(0, pos).lastIndexOf('.');
            // Without a dot before '(' the class and method cannot be separated, so no location is
            // produced.
            if (dotPos < 0) {
                return null;
            }
            String className = text.substring(0, dotPos);
            String methodName = text.substring(dotPos + 1, pos);
            String argumentString = text.substring(pos + 1, end);
            String descriptor = toDescriptor(argumentString);
            return new SourceLocation(className, methodName, descriptor);
        }
        return null;
    }

    /**
     * Builds only the parameter part of a JVM method descriptor and appends no return type; an
     * empty argument string gives "()".
     */
    private String toDescriptor(String argumentString) {
        LinkedList arguments = new LinkedList();
        StringTokenizer st = new StringTokenizer(argumentString, ",");
        while (st.hasMoreTokens()) {
            arguments.add(st.nextToken().trim());
        }
        StringBuilder descriptor = new StringBuilder("(");
        Iterator i = arguments.iterator();
        while (i.hasNext()) {
            String argument = (String) i.next();
            // Each trailing "[ ]" or "[]" adds one array dimension, so "int[][]" becomes "[[I";
            // spaced suffixes are stripped before compact ones.
            while (argument.endsWith("[ ]")) {
                argument = argument.substring(0, argument.length() - 3).trim();
                descriptor.append('[');
            }
            while (argument.endsWith("[]")) {
                argument = argument.substring(0, argument.length() - 2).trim();
                descriptor.append('[');
            }
            // Primitive names map to their single descriptor letters; any other name becomes an
            // object type with dots replaced by slashes, for example "java.lang.String" becomes
            // "Ljava/lang/String;".
            switch (argument) {
                case "byte":
                    descriptor.append('B');
                    break;
                case "char":
                    descriptor.append('C');
                    break;
                case "double":
                    descriptor.append('D');
                    break;
                case "float":
                    descriptor.append('F');
                    break;
                case "int":
                    descriptor.append('I');
                    break;
                case "long":
                    descriptor.append('J');
                    break;
                case "short":
                    descriptor.append('S');
                    break;
                case "boolean":
                    descriptor.append('Z');
                    break;
                default:
                    descriptor.append('L');
                    descriptor.append(argument.replace('.', '/'));
                    descriptor.append(';');
                    break;
            }
        }
        descriptor.append(")");
        return descriptor.toString();
    }

    private class ShowSourceAction extends ToolbarAction {

        public ShowSourceAction() {
            putValue(ToolbarAction.NAME, "Show Source");
            putValue(ToolbarAction.SMALL_ICON, SOURCE_ICON);
            // Shares the shortcut key of the call tree's Show Source action, so the same keystroke
            // works in both views.
            putValue(ToolbarAction.ACCELERATOR_KEY,
                    com.zendeno.frontend.views.widgets.tree.action.ShowSourceAction.SHORTCUT_KEY);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SourceLocation location = getSelectedLocation();
            // Null whenever the selection does not parse, for example when the accelerator is
            // pressed on a placeholder entry.
            if (location == null) {
                return;
            }
            FrontendApplication app = FrontendApplication.getInstance();
            app.openSource(session, location.getClassName(), location.getMethodName(), location.getDescriptor(),
                    session.getSessionConf());
        }

    }

    private class ShowBytecodeAction extends ToolbarAction {

        public ShowBytecodeAction() {
            putValue(ToolbarAction.NAME, "Show Bytecode");
            putValue(ToolbarAction.SMALL_ICON, BYTECODE_ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SourceLocation location = getSelectedLocation();
            if (location == null) {
                return;
            }
            FrontendApplication app = FrontendApplication.getInstance();
            app.openBytecode(session, location.getClassName(), location.getMethodName(), location.getDescriptor(),
                    session.getSessionConf());
        }

    }

    /**
     * Holds the parsed class name, method name and parameter descriptor that both actions pass to
     * FrontendApplication.
     */
    private class SourceLocation {

        private String className;
        private String methodName;
        private String descriptor;

        public SourceLocation(String className, String methodName, String descriptor) {
            this.className = className;
            this.methodName = methodName;
            this.descriptor = descriptor;
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getDescriptor() {
            return descriptor;
        }
    }

    private static class StackEntryRenderer extends StyledListRenderer {

        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
            // The icon is reset for non-StackEntry values because the renderer component is reused
            // for every cell and would otherwise keep the previous cell's icon.
            if (value instanceof StackEntry) {
                StackEntry entry = (StackEntry) value;
                setIcon(entry.getIcon());
            } else {
                setIcon(null);
            }
        }
        
    }

}
