/*
 * Shows code-completion proposals in a popup list owned by a CodeEditor and inserts the chosen one
 * into the editor's document. updateItems refills the list, handleKeyStroke forwards editor keys
 * to the list's own bindings, and acceptSelected (also run on double-click) hides the popup and
 * calls insertCompletion. insertCompletion replaces the proposal's text range and can add an
 * import at the top of the document. For a type proposal typed after new, extends or implements,
 * it loads the class by reflection and writes stubs for its abstract methods.
 */
package com.welneria.b.b.classpath;

import com.welneria.bundle.code.ClassNameInfo;
import com.welneria.bundle.editor.CodeEditor;
import com.welneria.bundle.editor.ContentElement;
import com.welneria.bundle.editor.jdk.Jdk;
import com.welneria.framework.gui.ExtendedList;
import com.welneria.framework.gui.ExtendedScrollPane;
import com.welneria.framework.gui.GuiUtils;
import com.jidesoft.editor.SyntaxDocument;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.utils.PortingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;

public class CompletionPopup extends JidePopup {
    /**
     * Chosen once when the class loads: under a dark look and feel it comes from the UIManager
     * key, otherwise it is a fixed light blue.
     */
    private static final Color BACKGROUND_COLOR = GuiUtils.isDarkLookAndFeel() ? UIManager.getColor("PopupMenu.translucentBackground") : new Color(235, 244, 254);
    /**
     * Zero-size rectangle at the origin, used to scroll the list back to its top.
     */
    private static final Rectangle emptyRect = new Rectangle();

    /**
     * Shared sentinel that becomes the only list row when there are no proposals; acceptSelected
     * ignores it because it is not a Proposal.
     */
    public static final Object EMPTY_MARKER = new Object();
    private ExtendedList<Object> list;
    private ExtendedScrollPane scrollPane;
    private CodeEditor editor;

    public CompletionPopup(CodeEditor<? extends ContentElement, ? extends Jdk> editor) {
        this.editor = editor;

        setMovable(false);
        setResizable(false);

        list = new ExtendedList<>();
        scrollPane = new ExtendedScrollPane(list);
        scrollPane.setBorder(null);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        // The owner is set again in internalShowPopup each time the popup is shown.
        setOwner(editor);
        setPopupBorder(UIManager.getBorder("PopupMenu.border"));
        scrollPane.setBackground(BACKGROUND_COLOR);
        list.setBackground(BACKGROUND_COLOR);
        setBackground(BACKGROUND_COLOR);

        list.setCellRenderer(new ProposalCellRenderer(editor));
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click inserts the clicked proposal, the same as acceptSelected.
                if(e.getClickCount() == 2) {
                    acceptSelected();
                }
            }
        });
    }

    public void updateItems(List<Proposal> items) {
        // A new selection model drops any selection left over from the earlier list.
        list.setSelectionModel(new DefaultListSelectionModel());
        list.scrollRectToVisible(emptyRect);
        DefaultListModel model = new DefaultListModel();
        // An empty proposal list still shows one disabled row, so the popup never collapses to
        // nothing.
        if(items.size() == 0) {
            model.addElement(EMPTY_MARKER);
            list.setEnabled(false);
        }
        else {
            for(Proposal proposal : items) {
                model.addElement(proposal);
            }
            list.setEnabled(true);
        }

        list.setModel(model);
        // The row count is capped by the editor setting; for example, a maximum of 10 with 3
        // proposals shows 3 rows, and an empty list shows the 1 marker row.
        list.setVisibleRowCount(Math.min(editor.getEditorSettings().getMaxVisibleRows(), model.size()));
        // Resize only a popup that is already on screen, so it matches the new row count.
        if(isPopupVisible()) {
            packPopup();
        }
    }

    public void handleKeyStroke(KeyStroke keyStroke) {
        // A disabled list, which holds only the empty marker, ignores keys.
        if(!list.isEnabled()) return;
        // The keystroke is looked up in the list's own InputMap and the bound action is run, so
        // keys typed in the editor can move the list selection.
        Object key = list.getInputMap().get(keyStroke);
        if(key != null) {
            Action action = list.getActionMap().get(key);
            if(action != null) {
                action.actionPerformed(new ActionEvent(list, 0, null));
            }
        }
    }

    @Override
    public void packPopup() {
        // Clearing the preferred size makes pack measure the current content rather than an
        // earlier size.
        setPreferredSize(null);
        super.packPopup();
    }

    @Override
    protected void internalShowPopup(int xPopup, int yPopup, Component invoker) {
        setOwner(editor);
        Dimension screenSize = PortingUtils.getScreenSize(invoker);

        // Shifts the popup left when its right edge would pass the screen width; for example, x
        // 1800, width 300 and a screen 1920 wide give d = 180 and x = 1620.
        int maxWidth = xPopup + getPreferredSize().width;
        int d = maxWidth - screenSize.width;
        if(d > 0) xPopup -= d;

        super.internalShowPopup(xPopup, yPopup, invoker);
    }

    /**
     * dismiss passes true to hidePopup, while acceptSelected passes false.
     */
    public void dismiss() {
        hidePopup(true);
    }

    public void acceptSelected() {
        hidePopup(false);
        // The popup is hidden before the text changes; an empty-marker selection inserts nothing.
        Object o = list.getSelectedValue();
        if(o instanceof Proposal) {
            try {
                insertCompletion((Proposal) o);
            } catch(BadLocationException e) {
                // A bad document offset is printed and the insertion is dropped.
                e.printStackTrace();
            }
        }
    }

    private void insertCompletion(Proposal proposal) throws BadLocationException {
        String completion = String.valueOf(proposal.getCompletion());

        // An empty completion leaves the document unchanged.
        if(completion.length() == 0) return;

        SyntaxDocument doc = editor.getDocument();

        // Both checks read the document before the replace, looking at the word just before the
        // replaced range.
        boolean addParens = precededBy(doc, proposal.getReplaceStart(), "new");
        boolean addMembers = precededBy(doc, proposal.getReplaceStart(), "extends", "implements");

        // kind 9 is a type proposal, kind 6 a method proposal
        boolean addImport = editor.getEditorSettings().isAutoImport() && proposal.getKind() == 9 && completion.contains(".");
        String simpleName = completion;
        // For a qualified type with auto-import on, only the simple name is inserted:
        // "java.util.List" becomes "List", and the full name goes into the import.
        if(addImport) {
            int n = completion.lastIndexOf('.');
            simpleName = completion.substring(n + 1);
        }
        // The proposal's range from replace start to replace end is overwritten by the inserted
        // name.
        int length = proposal.getReplaceEnd() - proposal.getReplaceStart();
        doc.replace(proposal.getReplaceStart(), length, simpleName, null);

        if(addImport) {
            // Inserting at offset 0 pushes the text down, so the caret is moved by the import's
            // length; "import java.util.List;\n" adds 23.
            int caret = editor.getCaretPosition();
            String importStatement = "import " + completion + ";\n";
            doc.insertString(0, importStatement, null);
            editor.setCaretPosition(caret + importStatement.length());
        }

        // Stubs are written only for type proposals that follow new, extends or implements.
        if(proposal.getKind() == 9 && (addParens || addMembers)) {
            insertMemberStubs(proposal, addParens);
        }
        else if(proposal.getKind() == 6 && completion.endsWith("()") && !String.valueOf(proposal.getSignature()).contains("()")) {
            editor.moveToPreviousChar(false);
        }
    }

    private void insertMemberStubs(Proposal proposal, boolean addParens) throws BadLocationException {
        SyntaxDocument doc = editor.getDocument();

        // A signature wrapped in L and ; is unwrapped, so "Ljava.lang.Runnable;" becomes
        // "java.lang.Runnable", the form Class.forName takes.
        String className = new String(proposal.getSignature());
        if(className.startsWith("L") && className.endsWith(";")) {
            className = className.substring(1, className.length() - 1);
        }

        Class c;
        try {
            c = Class.forName(className);
        } catch(ClassNotFoundException e) {
            // If the class cannot be loaded, no stubs are inserted, but the completed name stays
            // in place.
            return; // Unable to find the class to extend/implement
        }

        List<Method> abstractMethods = new ArrayList<>();
        // getDeclaredMethods lists only methods declared on this class itself, not inherited ones,
        // so only its own abstract methods get stubs.
        Method[] methods = c.getDeclaredMethods();
        for(Method method : methods) {
            if(Modifier.isAbstract(method.getModifiers())) {
                abstractMethods.add(method);
            }
        }

        if(!abstractMethods.isEmpty()) {
            String text = buildStubSource(abstractMethods, addParens);
            // The stubs go in at the current caret, which is read after the replace and any import
            // shift.
            doc.insertString(editor.getCaretPosition(), text, null);
        }
    }

    private String buildStubSource(List<Method> methods, boolean addParens) {
        int baseIndent = editor.getBaseIndent();

        StringBuilder sb = new StringBuilder();
        if(addParens) {
            sb.append("()");
        }
        sb.append(" {");

        for(Method method : methods) {
            appendNewline(baseIndent, 1, sb);
            // Protected methods stay protected; every other stub is public.
            if(Modifier.isProtected(method.getModifiers())) {
                sb.append("protected");
            }
            else {
                sb.append("public");
            }

            sb.append(' ');
            Class<?> type = method.getReturnType();
            appendType(sb, type);

            sb.append(method.getName());
            sb.append('(');

            appendParameters(sb, method);

            sb.append(") {");

            appendNewline(baseIndent, 2, sb);
            sb.append("// TODO");
            // Methods that return a value get a return line: false for boolean, 0 for other
            // primitives, and null for any object type.
            if(type != Void.TYPE) {
                appendNewline(baseIndent, 2, sb);
                sb.append("return ");
                if(type.isPrimitive()) {
                    sb.append(defaultValue(type));
                }
                else {
                    sb.append("null");
                }
                sb.append(';');
            }

            appendNewline(baseIndent, 1, sb);
            sb.append("}");

            appendNewline(baseIndent, 0, sb);
        }
        sb.append("}");
        return sb.toString();
    }

    private void appendParameters(StringBuilder sb, Method method) {
        boolean first = true;
        Set<String> paramNames = new HashSet<>();
        for(Class<?> type : method.getParameterTypes()) {
            if(!first) {
                sb.append(", ");
            }
            else {
                first = false;
            }

            appendType(sb, type);

            // Repeated names get a counter: a base name x used three times gives x, x1, x2.
            String baseParamName = new ClassNameInfo(type).getVariableName();
            int num = 0;
            String name = baseParamName;
            while(paramNames.contains(name)) {
                name = baseParamName + ++num;
            }
            sb.append(name);
            paramNames.add(name);
        }
    }

    private String defaultValue(Class<?> type) {
        if(type == Boolean.TYPE) {
            return "false";
        }
        return "0";
    }

    /**
     * The type name always ends with a space. For types with no package, an object array recurses
     * on its component type, removes that space and appends "[]". Types from java.lang, from the
     * completion packages or from imported classes are written by simple name, and all others by
     * full name.
     */
    private void appendType(StringBuilder sb, Class<?> type) {
        Package aPackage = type.getPackage();
        if(aPackage == null) {
            if(type.isArray() && !type.getComponentType().isPrimitive()) {
                appendType(sb, type.getComponentType());
                sb.setLength(sb.length() - 1);
                sb.append("[]");
            }
            else {
                sb.append(type.getSimpleName());
            }
        }
        else {
            String packageName = aPackage.getName();
            if(packageName.equals("java.lang") ||
                    editor.getScriptContext().getImportSettings().getPackages("code.Completion").contains(packageName) ||
                    editor.getScriptContext().getImportSettings().getImportedClasses().contains(type.getName())) {
                sb.append(type.getSimpleName());
            }
            else {
                sb.append(type.getName());
            }
        }
        sb.append(" ");
    }

    private void appendNewline(int baseIndent, int indentLevel, StringBuilder sb) {
        sb.append('\n');
        // Indents by the base indent plus 4 spaces per level; base 4 at level 2 gives 12 spaces.
        for(int i = 0; i < baseIndent + (indentLevel * 4); i++) {
            sb.append(' ');
        }
    }

    /**
     * Walks backward from start, skipping whitespace, then collects identifier characters until a
     * non-identifier character or the start of the document, reverses them and compares the word
     * with each argument. In "new  Foo", with start at F, it skips the spaces, reads "wen" and
     * reverses it to "new".
     */
    private boolean precededBy(SyntaxDocument doc, int start, String... words) {
        int offset = start;
        StringBuilder sb = new StringBuilder();
        try {
            boolean started = false;
            while(offset > 0) {
                char c = doc.charAt(--offset);
                if(started) {
                    if(!Character.isJavaIdentifierPart(c)) {
                        break;
                    }
                    else {
                        sb.append(c);
                    }
                }
                else {
                    if(!Character.isWhitespace(c)) {
                        started = true;
                        sb.append(c);
                    }
                }
            }
            sb.reverse();
            String wordIs = sb.toString();
            for(String word : words) {
                if(wordIs.equals(word)) {
                    return true;
                }
            }
            return false;
        } catch(BadLocationException e) {
            e.printStackTrace();
        }

        return false;
    }
}
