/*
 * Describes the filter target for a heap walker selection: it holds the outgoing reference chain
 * and the tree node the user picked. describe() writes the HTML header text for the filter dialog,
 * getArrayType() tells the dialog whether to offer the array editor, and createCondition() builds
 * the script method signature for filter scripts. All three rely on getRootFilter(), which works
 * out the script argument type of the target once and caches it. The type comes from the current
 * object set's class when the chain is empty, or from the field, array or kind of the selected
 * reference.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.editor.source.ClassReference;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.agent.scripts.EvalBooleanScript;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.NamedReference;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.objects.filter.nodes.GroupNode;
import com.zendeno.frontend.views.heapwalker.objects.filter.nodes.ReferenceNode;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.classpath.ScriptArgType;
import com.zendeno.settings.script.ScriptMethodDescriptor;
import com.zendeno.classpath.TypeDescriptorResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class FilterDescriber {

    /**
     * Shared empty list; a describer built with it reports no chain and takes its type from the
     * current object set.
     */
    public static final List<NamedReference> NO_FILTERS = Collections.emptyList();

    private List<NamedReference> filterList;

    private DefaultMutableTreeNode treeNode;

    private HeapWalkerView owner;

    private static final Icon CHECK_ICON = IconLoader.loadIcon("check_16.png");

    private ScriptArgType cachedFilter;

    public FilterDescriber(HeapWalkerView owner){
        // With no chain and no tree node, computeFilter uses the current object set's class, and
        // getArrayType still looks at that type because a null node is not a GroupNode.
        this(NO_FILTERS, null, owner);
    }

    public FilterDescriber(List<NamedReference> filterList, DefaultMutableTreeNode treeNode, HeapWalkerView owner){
        this.filterList = filterList;
        this.treeNode = treeNode;
        this.owner = owner;
    }

    public List<NamedReference> getFilters(){
        return filterList;
    }

    /**
     * Builds the bullet lines from two facts: whether a reference chain exists and which value
     * type is edited. Example: OBJECT with no chain and no array type yields "Each object
     * satisfies the following condition:" as the only line. Any type other than OBJECT and SCRIPT
     * gets the primitive-value line.
     */
    public String describe(ValueType type){
        List<String> lines = new ArrayList<String>();
        boolean hasChain = filterList.size() > 0;
        if(hasChain){
            lines.add("The object has an outgoing reference chain just like the selected one");
        }
        switch (type) {
        case OBJECT:
            StringBuilder b = new StringBuilder();
            ValueType arrayType = getArrayType();
            if(arrayType != null){
                b.append("The ");
                b.append(arrayType.toString());
                b.append(" array content");
                if(hasChain){
                    b.append(" of the <b>selected reference</b>");
                }
            }else{
                if(hasChain){
                    b.append("The <b>selected reference</b>");
                }else{
                    b.append("Each object");
                }
            }
            b.append(" satisfies the following condition:");
            lines.add(b.toString());
            break;
        case SCRIPT:
            lines.add((hasChain ? "The selected reference" : "Each object") + " passes the following filter script:");
            break;
        default:
            lines.add("The selected primitive value satisfies the following condition:");
        }
        return "Select all objects <b>from the current object set</b> for which the following is true:<br><br>" +
                SwingLafUtils.htmlBulletList(CHECK_ICON, lines);
    }

    /**
     * The script method returns boolean and takes the script context followed by the root filter
     * type. It is tied to EvalBooleanScript and to the session class path.
     */
    public ScriptMethodDescriptor createCondition(){
        ScriptArgType rootFilter = getRootFilter();
        List<ScriptArgType> parameters = new ArrayList<ScriptArgType>();
        parameters.add(ScriptArgType.SCRIPT_CONTEXT);
        parameters.add(rootFilter);
        return new ScriptMethodDescriptor(ClassReference.BOOLEAN, parameters, getSessionFilters()).forScript(EvalBooleanScript.class);
    }

    public ValueType getArrayType(){
        // Group nodes never count as arrays, so the dialog does not offer the array editor for
        // them.
        if(treeNode instanceof GroupNode){
            return null;
        }else{
            Class<?> classFilter = getRootFilter().getTypeDescriptor().getJavaClass();
            if(classFilter != null && classFilter.isArray()){
                String arrayClassName = classFilter.getName();
                // Java names a primitive array class with a leading '[' and a type code, so "[I"
                // for int[] gives "I", which is then mapped to a value type. Object arrays are
                // passed on the same way after the '[' is removed.
                return ValueType.fromTypeCode(arrayClassName.substring(1));
            }else{
                return null;
            }
        }
    }

    public ScriptArgType getRootFilter(){
        // The filter list and tree node are fixed at construction, so the result is computed on
        // the first call and reused after that.
        if(cachedFilter == null){
            cachedFilter = computeFilter();
        }
        return cachedFilter;
    }

    private ScriptArgType computeFilter(){
        if(filterList.size() == 0){
            // Root level: use the class of the current object set
            return filterForClassName(owner.getCurrentObjectSet().getClassName());
        }
        // Only reference nodes carry a reference; any other node, or a reference without a holder,
        // falls back to the general OBJECT type.
        ObjectReference reference = treeNode instanceof ReferenceNode ? ((ReferenceNode) treeNode).getReference() : null;
        if(reference == null || reference.getHolder() == null){
            return ScriptArgType.OBJECT;
        }
        ClassData cd = reference.getHolder().getClassData();
        switch (reference.getKind()) {
        case STATIC_FIELD:
            // The reference index points into the holder's static field list here and into its
            // full field list for instance fields below.
            return filterForField((FieldDescriptor) cd.getStaticFields().get(reference.getIndex()));
        case INSTANCE_FIELD:
            return filterForField((FieldDescriptor) cd.getAllFields().get(reference.getIndex()));
        case OBJECT_ARRAY_CONTENT:
            String className = cd.getClassName();
            // For an array holder one '[' is removed, plus a following 'L' if present. Example:
            // "[[I" becomes "[I", which is then parsed as a type. A holder that is not an array is
            // resolved from its own class.
            if(className.charAt(0) == '['){
                className = className.substring(1);
                if(className.length() > 0 && className.charAt(0) == 'L'){
                    className = className.substring(1);
                }
                return filterForClassName(className);
            }else{
                return filterForObject(cd);
            }
        case INTERFACES:
        case SUPERCLASS:
            // References to interfaces or the superclass lead to class objects, and class-loader
            // references to loaders, so fixed types are used without looking at the holder.
            return ScriptArgType.CLASS;
        case CLASS_LOADER:
            return ScriptArgType.CLASS_LOADER;
        default:
            return ScriptArgType.OBJECT;
        }
    }

    private ScriptArgType filterForObject(ClassData cd){
        return cd != null ? filterForClassName(cd.getClassName()) : ScriptArgType.OBJECT;
    }

    private ScriptArgType filterForClassName(String className){
        try{
            return createMatcher().parseType(className);
        }catch(Throwable t){
            return ScriptArgType.OBJECT;
        }
    }

    private ScriptArgType filterForField(FieldDescriptor fd){
        try{
            return createMatcher().parseFieldType(fd.getSignature());
        }catch(Throwable t){
            return ScriptArgType.OBJECT;
        }
    }

    private TypeDescriptorResolver createMatcher(){
        // A new resolver is built for each lookup, using the session class path and the owner's
        // frame cast to SessionConfigHolder.
        return new TypeDescriptorResolver(getSessionFilters(), (SessionConfigHolder) owner.getFrame());
    }

    private List<String> getSessionFilters(){
        // Returns the class path of the session configuration; the owner's frame must be a
        // SessionFrame.
        return ((SessionFrame) owner.getFrame()).getSessionConf().getClassPath();
    }
}
