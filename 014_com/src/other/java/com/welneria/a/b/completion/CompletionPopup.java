/*
 * Shows code completion proposals in a JIDE popup list owned by a Java code editor and writes the
 * chosen proposal back into the editor's document. The caller fills the list with setItems, passes
 * keystrokes in through processKey, and closes the popup with acceptSelection or dismiss; a double
 * click also accepts. Accepting replaces the proposal's start to end range with its text. It may
 * also shorten a qualified type name and insert an import at the top, and after new, extends or
 * implements it appends stubs for the type's abstract methods, found by reflection. The owner
 * editor, its document and its settings are the state most steps read.
 */
package com.welneria.a.b.completion;

import com.welneria.editor.source.ClassReference;
import com.welneria.framework.gui.ItemList;
import com.welneria.javaeditor.JavaCodeEditor;
import com.welneria.javaeditor.JavaEditorActions;
import com.welneria.editor.javaeditor.classpath.ClassPathBuilder;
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
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.text.BadLocationException;

/**
 * This class displays a popup list of completion proposals.
 */
public class CompletionPopup extends JidePopup
{
    /**
     * Raised bevel with fixed colour values, built once in the static block and shared by every
     * popup.
     */
    private static final BevelBorder border;

    static
    {
        border = new BevelBorder(BevelBorder.RAISED, new Color(214, 211, 206),
				Color.white, new Color(66, 65, 66), new Color(132, 130, 132));
    }

    private static final Color background = new Color(235, 244, 254);

    /**
     * Stands in as the only list element when there are no proposals; acceptSelection ignores it
     * because it is not a CompletionProposal.
     */
    public static final Object emptyMarker = new Object();

    private ItemList<Object> list;

    private JScrollPane scrollPane;

    /**
     * Supplies settings, document, caret and indentation for insertion, and is set again as popup
     * owner on every show.
     */
    private JavaCodeEditor owner;

    public CompletionPopup(JavaCodeEditor<? extends JavaEditorActions, ? extends ClassPathBuilder> owner)
    {
        super();

        this.owner = owner;

        setMovable(false);
        setResizable(false);

        list = new ItemList<Object>();

        scrollPane = new JScrollPane(list);
        scrollPane.setBorder(null);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        getContentPane().add(scrollPane, BorderLayout.CENTER);

        setOwner(owner);

        setPopupBorder(border);

        scrollPane.setBackground(background);

        list.setBackground(background);
        setBackground(background);

        list.setCellRenderer(new CompletionCellRenderer(owner));

        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    acceptSelection();
                }
            }
        });
    }

    /**
     * Empty rectangle at the origin, passed to scrollRectToVisible so each refill starts scrolled
     * back to the top. Nothing modifies it, so one static instance serves every popup.
     */
    private static final Rectangle scrollTarget = new Rectangle();

    public void setItems(List<CompletionProposal> proposals)
    {
        // A fresh selection model drops any selection left over from the previous set of items.
        list.setSelectionModel(new DefaultListSelectionModel());

        list.scrollRectToVisible(scrollTarget);

        DefaultListModel model = new DefaultListModel();

        // With no proposals the marker stands in and the list is disabled, which also makes
        // processKey ignore keys.
        if (proposals.size() == 0)
        {
            model.addElement(emptyMarker);
            list.setEnabled(false);
        }
        else
        {
            for (CompletionProposal proposal : proposals)
            {
                model.addElement(proposal);
            }

            list.setEnabled(true);
        }

        list.setModel(model);

        // Shows at most the configured number of rows: a limit of 10 with 3 proposals gives 3
        // rows, and an empty result gives 1 row for the marker.
        list.setVisibleRowCount(Math.min(owner.getSettings().getMaxVisibleItems(), model.size()));

        // An already visible popup is repacked so its height follows the new row count.
        if (isPopupVisible())
        {
            packPopup();
        }
    }

    /**
     * Runs the list's own binding for a keystroke received elsewhere, looking it up first in the
     * list's input map and then in its action map. Unbound keys and a disabled list are ignored.
     */
    public void processKey(KeyStroke key)
    {
        if (!list.isEnabled())
        {
            return;
        }

        Object actionKey = list.getInputMap().get(key);

        if (actionKey != null)
        {
            Action action = list.getActionMap().get(actionKey);

            if (action != null)
            {
                action.actionPerformed(new ActionEvent(list, 0, null));
            }
        }
    }

    @Override
    public void packPopup()
    {
        // Clearing the preferred size makes the pack compute a size from the current contents
        // instead of reusing an earlier one.
        setPreferredSize(null);
        super.packPopup();
    }

    @Override
    protected void internalShowPopup(int x, int y, Component invoker)
    {
        setOwner(owner);

        // shift left so the popup does not leave the screen
        Dimension screenSize = PortingUtils.getScreenSize(invoker);
        // With x at 1800, a popup 300 wide and a screen 1920 wide, overflow is 180, so the popup
        // opens at 1620 and its right edge meets the screen edge.
        int overflow = x + getPreferredSize().width - screenSize.width;
        if (overflow > 0)
        {
            x -= overflow;
        }

        super.internalShowPopup(x, y, invoker);
    }

    /**
     * Hides without inserting anything; it differs from acceptSelection in passing true to
     * hidePopup.
     */
    public void dismiss()
    {
        hidePopup(true);
    }

    public void acceptSelection()
    {
        // The popup is hidden before the document is edited; with no selection, or with the empty
        // marker selected, nothing is inserted.
        hidePopup(false);

        Object value = list.getSelectedValue();

        if (value instanceof CompletionProposal)
        {
            try
            {
                insertItem((CompletionProposal) value);
            }
            catch (BadLocationException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void insertItem(CompletionProposal proposal) throws BadLocationException
    {
        String replacement = String.valueOf(proposal.getReplacement());
        // An empty replacement leaves the document untouched.
        if (replacement.length() == 0) return;

        SyntaxDocument doc = owner.getDocument();

        // Both keyword checks run before any edit, because the import inserted at offset 0 below
        // would shift every offset and make the proposal's start offset stale.
        boolean afterNew = precededBy(doc, proposal.getStartOffset(), "new");
        boolean afterExt = precededBy(doc, proposal.getStartOffset(), "extends", "implements");

        // kind 9 is a type reference
        boolean shortenName = owner.getSettings().shouldAddImports()
                && proposal.getKind() == 9 && replacement.contains(".");

        String name = replacement;
        if (shortenName)
        {
            // For example, java.util.List becomes List; only qualified names are shortened, and
            // only when the settings ask for imports.
            name = replacement.substring(replacement.lastIndexOf('.') + 1);
        }

        // replace the completed range with the chosen text
        int length = proposal.getEndOffset() - proposal.getStartOffset();
        // For instance, a start of 10 and an end of 12 for a two-character typed prefix replace
        // exactly those two characters.
        doc.replace(proposal.getStartOffset(), length, name, null);

        if (shortenName)
        {
            // have to add import at the top
            int pos = owner.getCaretPosition();

            // The import goes at offset 0, so the saved caret moves forward by the inserted length
            // to stay after the completed name; import java.util.List; plus the newline is 23
            // characters.
            String text = "import " + replacement + ";\n";
            doc.insertString(0, text, null);
            owner.setCaretPosition(pos + text.length());
        }

        if (proposal.getKind() == 9 && (afterNew | afterExt))
        {
            insertMethodStubs(proposal, afterNew);
        }
        // kind 6 is a method reference
        else if (proposal.getKind() == 6 && replacement.endsWith("()")
                && !String.valueOf(proposal.getSignature()).contains("()"))
        {
            // if has parameters, put cursor inside ()
            owner.moveToPreviousChar(false);
        }
    }

    /**
     * Loads the proposal's type by reflection and, if it declares abstract methods, inserts a body
     * with one stub per method at the caret; a type that cannot be loaded adds nothing.
     */
    private void insertMethodStubs(CompletionProposal proposal, boolean afterNew) throws BadLocationException
    {
        SyntaxDocument doc = owner.getDocument();

        // determine the class name from the signature
        String className = new String(proposal.getSignature());
        if (className.startsWith("L") && className.endsWith(";"))
        {
            // Strips the descriptor wrapper, so Ljava.lang.Runnable; becomes java.lang.Runnable; a
            // signature without the wrapper is used as it is.
            className = className.substring(1, className.length() - 1);
        }

        try
        {
            // Class.forName resolves through this class's own loader, so a type the running
            // classpath cannot load throws ClassNotFoundException and gets no stubs.
            Class clazz = Class.forName(className);

            List<Method> methods = new ArrayList<Method>();

            // getDeclaredMethods covers only the methods the type itself declares, so inherited
            // abstract methods get no stubs; interface methods without a body count as abstract.
            for (Method m : clazz.getDeclaredMethods())
            {
                if (Modifier.isAbstract(m.getModifiers()))
                {
                    methods.add(m);
                }
            }

            if (!methods.isEmpty())
            {
                // add method stubs
                String str = buildStubs(methods, afterNew);
                doc.insertString(owner.getCaretPosition(), str, null);
            }
        }
        catch (ClassNotFoundException e)
        {
            // ignore
        }
    }

    private String buildStubs(List<Method> methods, boolean afterNew)
    {
        int base = owner.getIndentWidth();

        StringBuilder builder = new StringBuilder();
        if (afterNew)
        {
            builder.append("()");
        }
        builder.append(" {");

        for (Method m : methods)
        {
            appendIndent(base, 1, builder);

            // Protected methods stay protected; every other abstract method is written as public.
            if (Modifier.isProtected(m.getModifiers()))
            {
                builder.append("protected");
            }
            else
            {
                builder.append("public");
            }
            builder.append(' ');

            Class ret = m.getReturnType();
            appendType(builder, ret);
            builder.append(m.getName());

            builder.append('(');
            appendParameters(builder, m);
            builder.append(") {");

            appendIndent(base, 2, builder);
            builder.append("// TODO");

            // Non-void stubs return a default so they compile: false for boolean, 0 for the other
            // primitives, null for references.
            if (ret != void.class)
            {
                appendIndent(base, 2, builder);
                builder.append("return ");
                if (ret.isPrimitive())
                {
                    builder.append(defaultValue(ret));
                }
                else
                {
                    builder.append("null");
                }
                builder.append(';');
            }

            appendIndent(base, 1, builder);
            builder.append("}");

            appendIndent(base, 0, builder);
        }

        builder.append("}");

        return builder.toString();
    }

    /**
     * Writes type and name pairs separated by commas, deriving each name from the parameter type
     * through ClassReference and keeping the names unique within the method.
     */
    private void appendParameters(StringBuilder builder, Method m)
    {
        boolean first = true;

        Set<String> usedNames = new HashSet<String>();

        for (Class clazz : m.getParameterTypes())
        {
            if (!first)
            {
                builder.append(", ");
            }
            else
            {
                first = false;
            }

            appendType(builder, clazz);

            String varName = new ClassReference(clazz).getVariableName();
            int suffix = 0;
            // A clashing name gets a growing counter appended to its current form: a second value
            // becomes value1, and a third one that clashes with both value and value1 becomes
            // value12.
            while (usedNames.contains(varName))
            {
                varName = varName + ++suffix;
            }

            builder.append(varName);
            usedNames.add(varName);
        }
    }

    private String defaultValue(Class<?> clazz)
    {
        if (clazz == boolean.class)
        {
            return "false";
        }
        else
        {
            return "0";
        }
    }

    /**
     * Writes a type name followed by one space, so the caller can append the next token directly.
     */
    private void appendType(StringBuilder builder, Class<?> clazz)
    {
        Package p = clazz.getPackage();

        // Primitives, void and arrays have no package and take this branch.
        if (p == null)
        {
            // Object arrays recurse on the component type and swap its trailing space for [], so
            // String[][] goes through String[] to String[][]; primitive arrays already print as
            // int[] through getSimpleName.
            if (clazz.isArray() && !clazz.getComponentType().isPrimitive())
            {
                // use the component type's name followed by []
                appendType(builder, clazz.getComponentType());
                builder.setLength(builder.length() - 1);
                builder.append("[]");
            }
            else
            {
                builder.append(clazz.getSimpleName());
            }
        }
        else
        {
            String pkg = p.getName();

            // Simple names are used for java.lang, for packages in the builder's code.Completion
            // package list and for class names the builder knows; all other types are fully
            // qualified.
            if (pkg.equals("java.lang")
                    || owner.getInspector().getClassPathBuilder().getPackageList("code.Completion").contains(pkg)
                    || owner.getInspector().getClassPathBuilder().getClassNames().contains(clazz.getName()))
            {
                builder.append(clazz.getSimpleName());
            }
            else
            {
                builder.append(clazz.getName());
            }
        }

        builder.append(" ");
    }

    /**
     * Starts a new line indented by base plus four spaces per level; base 4 at level 2 gives 12
     * spaces.
     */
    private void appendIndent(int base, int indent, StringBuilder builder)
    {
        builder.append('\n');
        for (int i = 0; i < base + indent * 4; ++i)
        {
            builder.append(' ');
        }
    }

    /**
     * Reads the word just before index and checks it against targets. Walking backward, whitespace
     * is skipped, the first non-whitespace character starts the word, and identifier characters
     * extend it until any other character or the document start. The reversed word must equal a
     * target exactly, so renew does not match new, and with no targets the result is false.
     */
    private boolean precededBy(SyntaxDocument doc, int index, String... targets)
    {
        int offset = index;

        StringBuilder builder = new StringBuilder();

        try
        {
            boolean started = false;
            while (offset > 0)
            {
                char ch = doc.charAt(--offset);

                if (!started)
                {
                    if (!Character.isWhitespace(ch))
                    {
                        started = true;
                        builder.append(ch);
                    }
                }
                else if (Character.isJavaIdentifierPart(ch))
                {
                    builder.append(ch);
                }
                else
                {
                    break;
                }
            }

            builder.reverse();

            String str = builder.toString();

            for (String kind : targets)
            {
                if (str.equals(kind))
                {
                    return true;
                }
            }

            return false;
        }
        catch (BadLocationException e)
        {
            // A bad offset is reported and treated as no match.
            e.printStackTrace();
            return false;
        }
    }
}
