/*
 * Wraps a heap walker selection, made of its traversal orders, the selected tree node and the
 * description context, and derives from it what the filter dialogs need. describe builds the HTML
 * help text, getArrayElementType decides whether an array editor is used, and buildQuery produces
 * a boolean script method whose second parameter is the resolved source. The source is resolved
 * once, lazily, in getSource and then shared by these methods. A failure to resolve a class or a
 * field type falls back to the current-object parameter.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.codegen.TypeRef;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.agent.scripts.EvalBooleanScript;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.TraversalOrder;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.graph.tree.PrimitiveDataNode;
import com.zendeno.frontend.graph.tree.ReferenceNode;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.ConfigSource;
import com.zendeno.classpath.ClassTypeResolver;
import com.zendeno.classpath.MethodParameter;
import com.zendeno.classpath.ScriptMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Used by the heap walker to provide the details of an object selection needed
 * for the construction of filters.
 */
public class FilterCriteria
{
    /**
     * Object that represents the empty selection.
     */
    public static final List<TraversalOrder> EMPTY_LIST = Collections.emptyList();
    
    private static final Icon CHECK_ICON = DialogUtil.loadIcon("check_16.png");

    private List<TraversalOrder> selectedObjects;

    private DefaultMutableTreeNode treeNode;

    private DescriptionContext context;

    /**
     * Filled on the first getSource() call and not recomputed; the selection, node and context it
     * depends on are set only in the constructor.
     */
    private MethodParameter cachedSource;

    /**
     * Constructs a new {@code FilterCriteria} with an empty selection.
     *
     * @param context the description context
     */
    public FilterCriteria(DescriptionContext context)
    {
        // An empty selection makes resolveSource use the class of the current object set, and
        // makes describe speak of each object rather than of a reference.
        this(EMPTY_LIST, null, context);
    }

    /**
     * Constructs a new {@code FilterCriteria} instance.
     *
     * @param selectedObjects the traversal orders to the selected object
     * @param treeNode the selected tree node, may be {@code null}
     * @param context the description context
     */
    public FilterCriteria(List<TraversalOrder> selectedObjects, DefaultMutableTreeNode treeNode, DescriptionContext context)
    {
        this.selectedObjects = selectedObjects;
        this.treeNode = treeNode;
        this.context = context;
    }

    /**
     * Gets the object selection.
     *
     * @return the selected objects
     */
    public List<TraversalOrder> getSelectedObjects()
    {
        return selectedObjects;
    }

    /**
     * Describes the filter criteria for the help text of the filter dialog.
     *
     * @param type the filter type
     * @return the description, always using HTML markup
     */
    public String describe(ValueType type)
    {
        List<String> lines = new ArrayList<String>();
        // A non-empty selection means the filter applies to an object reached by reference; this
        // adds the chain line and switches each text to its reference form.
        boolean reference = selectedObjects.size() > 0;
        
        if (reference)
        {
            lines.add(HeapWalkerMessages.getString("heapwalker.filter.same.outgoing.reference.chain"));
        }
        
        // SCRIPT and OBJECT get their own lines; every other type, such as the numeric, character
        // and boolean ones, gets the primitive line.
        switch (type)
        {
        case SCRIPT:
            lines.add(reference
                    ? HeapWalkerMessages.getString("heapwalker.filter.reference.script.label")
                    : HeapWalkerMessages.getString("heapwalker.filter.object.script.label"));
            break;

        case OBJECT:
            StringBuilder sb = new StringBuilder();
            // For OBJECT an array source takes precedence, and the text names the element type
            // instead of describing the object or reference.
            ValueType elementType = getArrayElementType();
            if (elementType != null)
            {
                if (reference)
                {
                    sb.append(HeapWalkerMessages.getString("heapwalker.filter.array.content.of.reference", elementType.toString()));
                }
                else
                {
                    sb.append(HeapWalkerMessages.getString("heapwalker.filter.array.content", elementType.toString()));
                }
            }
            else
            {
                if (reference)
                {
                    sb.append(HeapWalkerMessages.getHtml("heapwalker.filter.selected.reference", "The <b>selected reference</b> satisfies the following condition:"));
                }
                else
                {
                    sb.append(HeapWalkerMessages.getString("heapwalker.filter.each.object"));
                }
            }
            lines.add(sb.toString());
            break;
            
        default:
            lines.add(HeapWalkerMessages.getString("heapwalker.filter.primitive"));
        }

        // The result is the HTML header, a blank line, and the collected lines as a list with one
        // check icon per item.
        return HeapWalkerMessages.getHtml("heapwalker.filter.selection.criteria",
                "Select all objects <b>from the current object set</b> for which the following is true:")
                + "<br><br>"
                + SwingUtils.toHtmlListWithIconItems(CHECK_ICON, lines);
    }

    /**
     * Builds a query using the filter criteria.
     *
     * @return the query
     */
    public ScriptMethod buildQuery()
    {
        // The generated method returns boolean and takes two parameters, the script context
        // followed by the source from getSource().
        MethodParameter source = getSource();
        List<MethodParameter> arguments = new ArrayList<MethodParameter>();
        arguments.add(MethodParameter.SCRIPT_CONTEXT_PARAM);
        arguments.add(source);
        return new ScriptMethod(TypeRef.BOOLEAN_TYPE, arguments, getSessionConfig()).withExpansionOf(EvalBooleanScript.class);
    }

    /**
     * Gets the element type of the arrays for which the filter applies.
     *
     * @return the element type, may be {@code null} if the selected node is not
     * an array
     */
    public ValueType getArrayElementType()
    {
        // Primitive-data nodes never get an array editor, and returning here also skips resolving
        // the source.
        if (treeNode instanceof PrimitiveDataNode)
        {
            return null;
        }
        
        // A source type without a raw class, or with a class that is not an array, yields null.
        Class<?> valueClass = getSource().getType().getRawClass();
        if (valueClass != null && valueClass.isArray())
        {
            // An array's class name starts with '[', which is dropped before the rest is read as a
            // signature: for int[] the name "[I" becomes "I".
            return ValueType.fromSignature(valueClass.getName().substring(1));
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets the currently effective source type for scripts to be generated.
     *
     * @return the source type
     */
    public MethodParameter getSource()
    {
        if (cachedSource == null)
        {
            cachedSource = resolveSource();
        }
        return cachedSource;
    }

    private MethodParameter resolveSource()
    {
        // With no selection the source is the class of the whole current object set.
        if (selectedObjects.size() == 0)
        {
            return sourceFromName(context.getCurrentObjectSet().getClassName());
        }
        
        // Only a ReferenceNode with a known target is inspected; other nodes and references
        // without a target fall back to the current object.
        HeapEntry referenceInfo = treeNode instanceof ReferenceNode
                ? ((ReferenceNode) treeNode).getReferenceInfo()
                : null;
        if (referenceInfo != null && referenceInfo.getTarget() != null)
        {
            ClassInfo classDesc = referenceInfo.getTarget().getClassInfo();
            // The renderer tells how the reference was reached; for the two field cases the depth
            // serves as the index into the target class's instance or static field list.
            switch (referenceInfo.getRenderer())
            {
            case INSTANCE_FIELD:
                return sourceFromField((FieldDescriptor) classDesc.getAllFields().get(referenceInfo.getDepth()));
                
            case STATIC_FIELD:
                return sourceFromField((FieldDescriptor) classDesc.getStaticFields().get(referenceInfo.getDepth()));
                
            case CLASS_LOADER:
                return MethodParameter.CLASS_LOADER_PARAM;
                
            case INTERFACES:
            case SUPERCLASS:
                return MethodParameter.CLASS_PARAM;
                
            case OBJECT_ARRAY_CONTENT:
                String arrayClass = classDesc.getClassName();
                // For an array class name one leading '[' is removed, then a leading 'L' if
                // present, and the rest is resolved by name: "[[I" becomes "[I".
                if (arrayClass.charAt(0) == '[')
                {
                    String componentClass = arrayClass.substring(1);
                    if (componentClass.length() > 0 && componentClass.charAt(0) == 'L')
                    {
                        componentClass = componentClass.substring(1);
                    }
                    return sourceFromName(componentClass);
                }
                else
                {
                    // A class name without a leading '[' is resolved as the class itself.
                    return sourceFromClass(classDesc);
                }
                
            default:
                return MethodParameter.CURRENT_OBJECT_PARAM;
            }
        }
        else
        {
            return MethodParameter.CURRENT_OBJECT_PARAM;
        }
    }

    private MethodParameter sourceFromClass(ClassInfo classDesc)
    {
        if (classDesc != null)
        {
            return sourceFromName(classDesc.getClassName());
        }
        else
        {
            return MethodParameter.CURRENT_OBJECT_PARAM;
        }
    }

    private MethodParameter sourceFromName(String className)
    {
        try
        {
            ClassTypeResolver lookup = newLookup();
            return lookup.resolveClass(className);
        }
        catch (Throwable t)
        {
            // Any Throwable during lookup, errors included, is caught and the current-object
            // parameter is used, so describe and buildQuery still work when the resolver cannot
            // find the class.
            return MethodParameter.CURRENT_OBJECT_PARAM;
        }
    }

    private MethodParameter sourceFromField(FieldDescriptor field)
    {
        try
        {
            ClassTypeResolver lookup = newLookup();
            return lookup.parseType(field.getSignature());
        }
        catch (Throwable t)
        {
            return MethodParameter.CURRENT_OBJECT_PARAM;
        }
    }

    private ClassTypeResolver newLookup()
    {
        // A new resolver is created for each lookup from the session class path config; the
        // frontend is cast here to ConfigSource and in getSessionConfig to FrontendContext, so it
        // must implement both.
        return new ClassTypeResolver(getSessionConfig(), (ConfigSource) context.getFrontend());
    }

    private ClassPathSource getSessionConfig()
    {
        return ((FrontendContext) context.getFrontend()).getSessionConf();
    }
}
