/*
 * List of stack-frame entries, plain Strings or StackTraceItems, with "Show Source" and "Show
 * Bytecode" actions in its context menu and on double click. When an action runs, the selected
 * entry's text is parsed back into a class name, a method name and a JVM parameter descriptor, and
 * these are sent with the window's settings through FrontendApplication. A selection listener
 * turns both actions on only while the selected entry parses to a location.
 */
package com.zendeno.frontend.filter;

import com.shared.framework.gui.renderer.StyledListRenderer;
import com.sylanex.widgets.ContextMenuList;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class StackTraceList extends ContextMenuList {
    private static final ImageIcon SOURCE_ICON = GuiHelper.loadIcon("source_16.png");
    private static final ImageIcon BYTECODE_ICON = GuiHelper.loadIcon("bytecode_16.png");
    /**
     * Window passed along with every source or bytecode request.
     */
    private MainWindow frontend;
    private ShowSourceAction showSourceAction;
    private ShowBytecodeAction showBytecodeAction;

    public StackTraceList(MainWindow frontend) {
        initialize(frontend);
    }

    /**
     * Shared by both constructors; it sets up the actions before the listener that toggles them is
     * registered.
     */
    private void initialize(MainWindow frontend) {
        this.frontend = frontend;

        showSourceAction = new ShowSourceAction();
        showBytecodeAction = new ShowBytecodeAction();

        setCellRenderer(new ItemRenderer());

        addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Enabled state depends on whether the selected entry parses to a location, not
                // merely on whether something is selected.
                boolean enabled = getSelectedLocation() != null;
                showBytecodeAction.setEnabled(enabled);
                showSourceAction.setEnabled(enabled);
            }
        });
    }

    public StackTraceList(Object[] objects, MainWindow frontend) {
        super(objects);
        initialize(frontend);
    }

    /**
     * Creates a scroll pane that contains this list.
     *
     * @return the scroll pane
     */
    public JScrollPane createScrollPane() {
        JScrollPane pane = new JScrollPane(this);
        // Height is 300, and the width of 10 asks for almost no horizontal room, so the list does
        // not widen its container.
        pane.setPreferredSize(new Dimension(10, 300));
        return pane;
    }

    @Override
    protected void onDoubleClick() {
        // The synthetic event carries no data; the action reads the current selection itself.
        showSourceAction.actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    protected void populateContextMenu(MenuBuilder menuBuilder) {
        menuBuilder.addAction(showSourceAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(showBytecodeAction, MenuBuilder.DEFAULT_GROUP);
    }

    /**
     * StackTraceItems are parsed only when navigable. Plain Strings are always tried, but text
     * without parentheses, such as the "<no stack trace was recorded>" placeholder, gives null.
     */
    private FrameLocation getSelectedLocation() {
        Object selectedValue = getSelectedValue();
        if (selectedValue instanceof StackTraceItem) {
            StackTraceItem item = ((StackTraceItem) selectedValue);
            if (item.isNavigable()) {
                return parseLocation(item.getText());
            }
        } else if (selectedValue instanceof String) {
            return parseLocation((String) selectedValue);
        }
        return null;
    }

    // Splits "package.Class.method(param, ...)" into class, method and descriptor
    private FrameLocation parseLocation(String text) {
        // p > 0 drops the " (line: N)" suffix. For "com.a.B.run(int, java.lang.String[]) (line:
        // 42)" this leaves "com.a.B.run(int, java.lang.String[])", which then gives class
        // "com.a.B", method "run" and descriptor "(I[Ljava/lang/String;)".
        int p = text.lastIndexOf(StackTraceFormatter.LINE_SUFFIX);
        if (p > 0) {
            text = text.substring(0, p);
        }

        p = text.indexOf('(');
        int q = text.lastIndexOf(')');
        if (p < 0 || q < 0) {
            return null;
        }
        int dot = text.substring(0, p).lastIndexOf('.');
        // Text with no '.' before '(' (e.g. "run()") has no class part and gives no location.
        if (dot < 0) {
            return null;
        }
        String className = text.substring(0, dot);
        String methodName = text.substring(dot + 1, p);
        String descriptor = toDescriptor(text.substring(p + 1, q));

        return new FrameLocation(className, methodName, descriptor);
    }

    // Converts a comma-separated list of parameter type names into a JVM parameter descriptor
    private String toDescriptor(String s) {
        final LinkedList<String> paramList = new LinkedList<String>();
        StringTokenizer t = new StringTokenizer(s, ",");
        while (t.hasMoreTokens()) {
            paramList.add(t.nextToken().trim());
        }
        StringBuilder descriptor = new StringBuilder("(");
        for (String param : paramList) {
            // Each trailing "[ ]" or "[]" adds one '[' array dimension before the element type,
            // e.g. "int[][]" → "[[I".
            while (param.endsWith("[ ]")) {
                param = param.substring(0, param.length() - 3).trim();
                descriptor.append('[');
            }
            while (param.endsWith("[]")) {
                param = param.substring(0, param.length() - 2).trim();
                descriptor.append('[');
            }
            if (param.equals("byte")) {
                descriptor.append('B');
            } else if (param.equals("char")) {
                descriptor.append('C');
            } else if (param.equals("double")) {
                descriptor.append('D');
            } else if (param.equals("float")) {
                descriptor.append('F');
            } else if (param.equals("int")) {
                descriptor.append('I');
            } else if (param.equals("long")) {
                descriptor.append('J');
            } else if (param.equals("short")) {
                descriptor.append('S');
            } else if (param.equals("boolean")) {
                descriptor.append('Z');
            } else {
                // Any non-primitive name becomes an object type with dots turned into slashes,
                // e.g. "java.lang.String" → "Ljava/lang/String;".
                descriptor.append('L');
                descriptor.append(param.replace('.', '/'));
                descriptor.append(';');
            }
        }
        descriptor.append(")");

        return descriptor.toString();
    }

    private static class ItemRenderer extends StyledListRenderer {

        @Override
        protected void customizeStyledLabel(JList jList, Object value, int i, boolean b, boolean b1) {
            super.customizeStyledLabel(jList, value, i, b, b1);

            if (value instanceof StackTraceItem) {
                setIcon(((StackTraceItem) value).getIcon());
            } else {
                // Renderers are reused across cells, so the icon is cleared for non-item entries
                // to keep an earlier item's icon from showing.
                setIcon(null);
            }
        }
    }

    /**
     * List entry that carries its own icon and a flag saying whether the source and bytecode
     * actions may act on it.
     */
    public static class StackTraceItem {
        private final String text;
        private final Icon icon;
        private final boolean navigable;

        public StackTraceItem(String text, Icon icon, boolean navigable) {
            this.text = text;
            this.icon = icon;
            this.navigable = navigable;
        }

        public String getText() {
            return text;
        }

        public Icon getIcon() {
            return icon;
        }

        public boolean isNavigable() {
            return navigable;
        }

        @Override
        public String toString() {
            // Returning the text lets renderers that fall back to toString() show it.
            return text;
        }
    }

    /**
     * Class, method and parameter descriptor parsed from a list entry, passed unchanged to the
     * request calls.
     */
    private class FrameLocation {
        private String className;
        private String methodName;
        private String descriptor;

        public FrameLocation(String className, String methodName, String descriptor) {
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

    /**
     * Sends the selected location through FrontendApplication.sendRequest.
     */
    private class ShowBytecodeAction extends ToolbarAction {

        public ShowBytecodeAction() {
            putValue(Action.NAME, "Show Bytecode");
            putValue(Action.SMALL_ICON, BYTECODE_ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            FrameLocation location = getSelectedLocation();
            // Rechecks the selection because double click and direct calls do not go through the
            // action's enabled state.
            if (location == null) {
                return;
            }

            FrontendApplication.getInstance().sendRequest(frontend,
                    location.getClassName(), location.getMethodName(), location.getDescriptor(),
                    frontend.getSettings2());
        }
    }

    /**
     * Double click also runs this action. It sends the selected location through
     * sendRequestNoCache instead of sendRequest.
     */
    private class ShowSourceAction extends ToolbarAction {

        public ShowSourceAction() {
            putValue(Action.NAME, "Show Source");
            putValue(Action.SMALL_ICON, SOURCE_ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            FrameLocation location = getSelectedLocation();
            if (location == null) {
                return;
            }

            FrontendApplication.getInstance().sendRequestNoCache(frontend,
                    location.getClassName(), location.getMethodName(), location.getDescriptor(),
                    frontend.getSettings2());
        }
    }
}
