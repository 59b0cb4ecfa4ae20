/*
 * Popup list of stack-trace entries, held as StackFrameEntry objects or plain strings, that parses
 * the selected entry into a SourceLocation: class name, method name and JVM parameter descriptor.
 * Both constructors call init, which creates the two actions, the icon renderer and the
 * SelectionEnabler that enables and disables those actions. The actions and SelectionEnabler read
 * frame and call getSelectedLocation through package-private access. initDelegate runs the source
 * action, and the popup menu offers both actions.
 */
package com.zendeno.frontend.ui;

import com.welneria.framework.gui.PopupListBase;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;

public class StackTraceList extends PopupListBase 
{
    static final ImageIcon SOURCE_ICON = FrontendUtil.loadImage("source_16.png");
    static final ImageIcon BYTECODE_ICON = FrontendUtil.loadImage("bytecode_16.png");

    FrontendFrame frame;
    ShowSourceAction showSourceAction;
    ShowBytecodeAction showBytecodeAction;

    public StackTraceList(FrontendFrame frame)
    {
        init(frame);
    }
    
    public StackTraceList(Object[] items, FrontendFrame frame) 
    {
        super(items);
        init(frame);
    }
    
    /**
     * Only wraps the list in a scroll pane with a preferred height of 300 pixels; callers add the
     * returned pane, not the list.
     */
    public JScrollPane installMouseListener()
    {
        JScrollPane scroller = new JScrollPane(this);
        scroller.setPreferredSize(new Dimension(10, 300));
        return scroller;
    }
    
    /**
     * Runs the source action with a synthetic event whose source is this list.
     */
    protected void initDelegate()
    {
        showSourceAction.actionPerformed(new ActionEvent(this, 0, null));
    }
    
    protected void populateMenu(MenuBuilder menu) 
    {
        menu.addAction(showSourceAction, MenuBuilder.PRIORITY_NORMAL);
        menu.addAction(showBytecodeAction, MenuBuilder.PRIORITY_NORMAL);
    }
    
    /**
     * The actions must exist before SelectionEnabler is attached, since it enables and disables
     * them on each selection change.
     */
    private void init(FrontendFrame frame)
    {
        this.frame = frame;
        showSourceAction = new ShowSourceAction(this);
        showBytecodeAction = new ShowBytecodeAction(this);
        
        setCellRenderer(new IconListCellRenderer());
        addListSelectionListener(new SelectionEnabler(this));
    }
    
    /**
     * Returns null for a StackFrameEntry without a location, for a value of any other type, or
     * when parsing fails.
     */
    final SourceLocation getSelectedLocation()
    {
        Object object = getSelectedValue();
        
        if (object instanceof StackFrameEntry)
        {
            StackFrameEntry entry = (StackFrameEntry)object;
            return entry.hasLocation() ? parseLocation(entry.getLocation()) : null;
        }
        if (object instanceof String)
        {
            String string = (String)object;
            return parseLocation(string);
        }
        return null;
    }
    
    /**
     * Example: "com.a.B.run(int, java.lang.String[]) (line: 7)" loses its line suffix. It is then
     * split at the last dot before the first '(' into class com.a.B and method run, and the text
     * in the parentheses becomes (I[Ljava/lang/String;).
     */
    private SourceLocation parseLocation(String string)
    {
        int cut = string.lastIndexOf(" (line: ");
        // The suffix is removed only when it is found after the first character.
        if (cut > 0) string = string.substring(0, cut);

        int start = string.indexOf('(');
        int end = string.lastIndexOf(')');
        // Without both parentheses, or without a dot before the '(', the entry yields null.
        if (start >= 0 && end >= 0)
        {
            String part = string.substring(0, start);
            int dot = part.lastIndexOf('.');
            if (dot < 0) return null;
            
            String className = string.substring(0, dot);
            String methodName = string.substring(dot + 1, start);
            String signature = string.substring(start + 1, end);
            signature = toDescriptor(signature);

            return new SourceLocation(className, methodName, signature);
        }
        
        return null;
    }
    
    /**
     * Encodes only the parameter list, with no return type after the closing parenthesis; an empty
     * signature gives ().
     */
    private String toDescriptor(String rawSignature)
    {
        // convert Java source to method descriptor
        
        LinkedList list = new LinkedList();
        StringTokenizer t = new StringTokenizer(rawSignature, ",");
        while (t.hasMoreTokens()) list.add(t.nextToken().trim());

        StringBuilder b = new StringBuilder("(");
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            String s = (String)it.next();

            // Each trailing "[ ]" or "[]" adds one '[' before the element type, so int[][] becomes
            // [[I. The spaced form is stripped first.
            while (s.endsWith("[ ]"))
            {
                s = s.substring(0, s.length() - 3).trim();
                b.append('[');
            }
            while (s.endsWith("[]"))
            {
                s = s.substring(0, s.length() - 2).trim();
                b.append('[');
            }

            if (s.equals("byte")) b.append('B');
            else if (s.equals("char")) b.append('C');
            else if (s.equals("double")) b.append('D');
            else if (s.equals("float")) b.append('F');
            else if (s.equals("int")) b.append('I');
            else if (s.equals("long")) b.append('J');
            else if (s.equals("short")) b.append('S');
            else if (s.equals("boolean")) b.append('Z');
            else
            {
                // Any name that is not a primitive becomes an object type, with its dots replaced
                // by slashes.
                b.append('L');
                b.append(s.replace('.', '/'));
                b.append(';');
            }
        }
        b.append(")");
        
        return b.toString();
    }
}
