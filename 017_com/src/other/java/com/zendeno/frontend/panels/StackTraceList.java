/*
 * Swing list of formatted stack frames whose popup menu and default action open the source or
 * bytecode of the selected method through the application. The selected row is parsed back from
 * its text. A trailing line suffix is cut off, the part before the parenthesis is split at its
 * last dot into class and method names, and the parameter list becomes a JVM descriptor with no
 * return type. Both actions share this parsing and do nothing when it fails. The frontend given at
 * construction is passed to the application and supplies the parent window.
 */
package com.zendeno.frontend.panels;

import com.shared.gui.swing.ActionList;
import com.shared.gui.swing.renderers.ListItemRenderer;
import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Frontend;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

public class StackTraceList extends ActionList {
    private static final ImageIcon SOURCE_ICON = FrontendApplication.getIcon("source_16.png");
    private static final ImageIcon BYTECODE_ICON = FrontendApplication.getIcon("bytecode_16.png");

    private Frontend frontend;
    private ShowSourceAction sourceAction;
    private ShowBytecodeAction bytecodeAction;

    public StackTraceList(Frontend frontend) {
        initialize(frontend);
    }

    public StackTraceList(Object[] listData, Frontend frontend) {
        super(listData);
        initialize(frontend);
    }

    @Override
    protected void performDefaultAction() {
        // The event carries id 0 and no command; the actions read the selection, not the event.
        sourceAction.actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    protected void populatePopupMenu(com.shared.gui.swing.menus.PopupMenuBuilder builder) {
        builder.addAction(sourceAction, com.shared.gui.swing.menus.PopupMenuBuilder.DEFAULT);
        builder.addAction(bytecodeAction, com.shared.gui.swing.menus.PopupMenuBuilder.DEFAULT);
    }

    /**
     * Shared by both constructors, so each builds both actions and the renderer the same way.
     */
    private void initialize(Frontend frontend) {
        this.frontend = frontend;

        sourceAction = new ShowSourceAction();
        bytecodeAction = new ShowBytecodeAction();

        setCellRenderer(new ListItemRenderer());
    }

    /**
     * Worked example: "pkg.Cls.run(int, java.lang.String[]) (line: 12)" becomes class "pkg.Cls",
     * method "run" and descriptor "(I[Ljava/lang/String;)".
     */
    private SelectedFrame getSelectedFrame() {
        String selection = (String) getSelectedValue();
        if (selection == null) {
            return null;
        } else {
            // Strip a trailing line number before parsing the method signature
            int lineStartIdx = selection.lastIndexOf(" (line: ");
            // The suffix must match StackTraceFormatter.LINE_PREFIX; a match at index 0 is not
            // treated as a suffix.
            if (lineStartIdx > 0) {
                selection = selection.substring(0, lineStartIdx);
            }
            int paren1 = selection.indexOf('(');
            int paren2 = selection.lastIndexOf(')');
            // Text without both an opening and a closing parenthesis, such as the empty-trace
            // placeholder, yields null.
            if (paren1 >= 0 && paren2 >= 0) {
                String methodLong = selection.substring(0, paren1);
                int classEndIdx = methodLong.lastIndexOf('.');
                // A name with no dot before the parenthesis has no class part, so it also yields
                // null.
                if (classEndIdx < 0) {
                    return null;
                }
                // Cutting from selection works because classEndIdx lies inside methodLong, which
                // is a prefix of selection.
                String className = selection.substring(0, classEndIdx);
                String methodName = selection.substring(classEndIdx + 1, paren1);
                String descriptor = selection.substring(paren1 + 1, paren2);
                descriptor = toDescriptor(descriptor);
                return new SelectedFrame(className, methodName, descriptor);
            } else {
                return null;
            }
        }
    }

    /**
     * Arguments are split at commas and trimmed, and an empty list gives "()". Each array suffix
     * adds one '[' before the element type.
     */
    private String toDescriptor(String descriptorLong) {
        LinkedList<String> args = new LinkedList<String>();
        StringTokenizer stringTokenizer = new StringTokenizer(descriptorLong, ",");
        while (stringTokenizer.hasMoreTokens()) {
            args.add(stringTokenizer.nextToken().trim());
        }

        StringBuilder descriptor = new StringBuilder("(");
        for (String arg : args) {
            // Spaced "[ ]" suffixes are removed before plain "[]" ones, e.g. "int[][]" becomes
            // "[[I".
            while (arg.endsWith("[ ]")) {
                arg = arg.substring(0, arg.length() - 3).trim();
                descriptor.append('[');
            }
            while (arg.endsWith("[]")) {
                arg = arg.substring(0, arg.length() - 2).trim();
                descriptor.append('[');
            }
            if (arg.equals("byte")) {
                descriptor.append('B');
            } else if (arg.equals("char")) {
                descriptor.append('C');
            } else if (arg.equals("double")) {
                descriptor.append('D');
            } else if (arg.equals("float")) {
                descriptor.append('F');
            } else if (arg.equals("int")) {
                descriptor.append('I');
            } else if (arg.equals("long")) {
                descriptor.append('J');
            } else if (arg.equals("short")) {
                descriptor.append('S');
            } else if (arg.equals("boolean")) {
                descriptor.append('Z');
            } else {
                // Any name that is not a primitive becomes a class reference with dots turned into
                // slashes, e.g. "java.util.List" becomes "Ljava/util/List;".
                descriptor.append('L');
                descriptor.append(arg.replace('.', '/'));
                descriptor.append(';');
            }
        }
        descriptor.append(")");
        return descriptor.toString();
    }

    private class ShowSourceAction extends BaseAction {
        public ShowSourceAction() {
            putValue(NAME, "Show Source");
            putValue(SMALL_ICON, SOURCE_ICON);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            SelectedFrame sel = getSelectedFrame();
            // A row that cannot be parsed is ignored without any message.
            if (sel == null) {
                return;
            }
            FrontendApplication application = FrontendApplication.getInstance();
            application.showSource(frontend, sel.getClassName(), sel.getMethodName(), sel.getDescriptor(),
                    frontend.getWindow());
        }
    }

    private class ShowBytecodeAction extends BaseAction {
        public ShowBytecodeAction() {
            putValue(NAME, "Show Bytecode");
            putValue(SMALL_ICON, BYTECODE_ICON);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            SelectedFrame sel = getSelectedFrame();
            if (sel == null) {
                return;
            }
            FrontendApplication application = FrontendApplication.getInstance();
            application
                    .showBytecode(frontend, sel.getClassName(), sel.getMethodName(), sel.getDescriptor(),
                            frontend.getWindow());
        }
    }

    /**
     * Holds the three parts parsed from the selected row for a single action call.
     */
    private class SelectedFrame {
        private String className;
        private String methodName;
        private String descriptor;

        public SelectedFrame(String className, String methodName, String descriptor) {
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
}
