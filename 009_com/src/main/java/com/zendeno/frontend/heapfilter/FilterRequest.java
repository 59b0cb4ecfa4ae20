/*
 * Describes one heap-walker filter request: the reference path from the current object set, the
 * tree node chosen at its end and the view that owns the heap data. From these it builds an HTML
 * description, works out the script parameter that stands for the filtered value, and builds
 * either a boolean filter script or a query rooted at the root class. The parameter is resolved
 * once and cached. The lookups fall back to the current-object parameter when a class or field
 * can't be resolved.
 */
package com.zendeno.frontend.heapfilter;

import com.welneria.codeeditor.types.ScriptReturnType;
import com.welneria.framework.gui.EdtRunner;
import com.zendeno.agent.scripts.EvalBooleanScript;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.ReferenceStep;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.selection.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.selection.dialogs.heapwalker.gcroots.FieldTreeNode;
import com.zendeno.frontend.views.selection.dialogs.heapwalker.gcroots.ObjectFieldNode;
import com.zendeno.frontend.views.selection.dialogs.script.inspect.ScriptInspector;
import com.zendeno.model.ProfileConnection;
import com.zendeno.model.ProfileData;
import com.zendeno.script.MethodParameter;
import com.zendeno.script.MethodTarget;
import com.zendeno.model.script.ScriptEvaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class FilterRequest
{
    /**
     * Shared immutable empty list; a request built with it filters the objects of the current set
     * directly rather than through a reference.
     */
    public static final List<ReferenceStep> EMPTY_PATH = Collections.emptyList();

    private static final Icon CHECK_ICON = Resources.loadIcon("check_16.png");

    private List<ReferenceStep> path;
    private DefaultMutableTreeNode treeNode;
    private HeapWalkerView context;
    /**
     * Filled on the first call to getFilterSource. path and treeNode are set only in the
     * constructor, so the cached value stays valid.
     */
    private MethodParameter cachedFilter;

    public FilterRequest(HeapWalkerView context)
    {
        this(EMPTY_PATH, null, context);
    }

    public FilterRequest(List<ReferenceStep> path, DefaultMutableTreeNode treeNode, HeapWalkerView context)
    {
        this.path = path;
        this.treeNode = treeNode;
        this.context = context;
    }

    public List<ReferenceStep> getPath()
    {
        return path;
    }

    public String describe(FilterTarget targetType)
    {
        List<String> list = new ArrayList<String>();

        // A non-empty path means the filter tests the value reached by following references, so a
        // bullet about the same outgoing chain comes first.
        boolean fromReference = !path.isEmpty();
        if (fromReference)
            list.add(HeapWalkerMessages.getString("heapwalker.filter.same.outgoing.reference.chain"));

        switch (targetType)
        {
        case SCRIPT:
            list.add(fromReference
                    ? HeapWalkerMessages.getString("heapwalker.filter.reference.script.label")
                    : HeapWalkerMessages.getString("heapwalker.filter.object.script.label"));
            break;

        case OBJECT:
            StringBuilder sb = new StringBuilder();
            // An array element type selects the array-content wording; otherwise the wording
            // depends on whether a reference or each object is tested.
            FilterTarget elementType = getArrayElementType();
            if (elementType != null)
            {
                if (fromReference)
                    sb.append(HeapWalkerMessages.getString("heapwalker.filter.array.content.of.reference", elementType.toString()));
                else
                    sb.append(HeapWalkerMessages.getString("heapwalker.filter.array.content", elementType.toString()));
            }
            else if (fromReference)
            {
                sb.append(HeapWalkerMessages.getText("heapwalker.filter.selected.reference", "The <b>selected reference</b> satisfies the following condition:"));
            }
            else
            {
                sb.append(HeapWalkerMessages.getString("heapwalker.filter.each.object"));
            }

            list.add(sb.toString());
            break;

        default:
            list.add(HeapWalkerMessages.getString("heapwalker.filter.primitive"));
        }

        // The result is the heading, two HTML line breaks and the collected lines as a bulleted
        // list with the check icon. For example, a reference script gives two bullets: the chain
        // line and the reference-script label.
        return HeapWalkerMessages.getText("heapwalker.filter.selection.criteria",
                "Select all objects <b>from the current object set</b> for which the following is true:") + "<br><br>"
                + EdtRunner.htmlBulletList(CHECK_ICON, list);
    }

    public MethodTarget buildFilterScript()
    {
        // The script returns a boolean and takes the script context first and the resolved filter
        // value second.
        MethodParameter filterSource = getFilterSource();

        List<MethodParameter> params = new ArrayList<MethodParameter>();
        params.add(MethodParameter.SCRIPT_CONTEXT);
        params.add(filterSource);

        return new MethodTarget(ScriptReturnType.BOOLEAN, params, getSessionConf2())
                .setScriptClass(EvalBooleanScript.class);
    }

    public MethodTarget getFilterQuery()
    {
        return ScriptInspector.buildQuery(getRootObject(), ((FrontendFrame)context.getOwner()).getSessionController().getProfileConfig());
    }

    public FilterTarget getArrayElementType()
    {
        if (treeNode instanceof FieldTreeNode)
            return null;

        Class<?> javaClass = getFilterSource().getType().getJavaClass();
        if (javaClass != null && javaClass.isArray())
            return FilterTarget.fromDescriptor(javaClass.getName().substring(1));

        return null;
    }

    public MethodParameter getFilterSource()
    {
        if (cachedFilter == null)
            cachedFilter = resolveFilterSource();

        return cachedFilter;
    }

    private MethodParameter resolveFilterSource()
    {
        // Without a path, the value is an object of the heap data's root class.
        if (path.isEmpty())
            return resolveFromClass(context.getHeapData().getRootClass());
        else
        {
            // Only an ObjectFieldNode carries a heap entry. Any other node, or an entry without a
            // class reference, yields the current-object parameter.
            HeapEntry heapEntry = treeNode instanceof ObjectFieldNode ? ((ObjectFieldNode)treeNode).getEntry() : null;
            if (heapEntry != null && heapEntry.getClassRef() != null)
            {
                ClassDescriptor2 classDesc = heapEntry.getClassRef().getDescriptor();

                // The entry kind decides how the value is typed: array contents by element class,
                // and fields by the declared field at the entry's field index in the instance or
                // static field list. Superclass and interface links are typed as a class, and the
                // loader link as a class loader.
                switch (heapEntry.getKind())
                {
                case OBJECT_ARRAY_CONTENT:
                    String className = classDesc.getName();
                    // strip the array prefix and the 'L' of an object element type
                    if (className.charAt(0) == '[')
                    {
                        className = className.substring(1);
                        // Only one leading "[" and one following "L" are removed, so a name
                        // starting with "[[" keeps its inner array marker.
                        if (!className.isEmpty() && className.charAt(0) == 'L')
                            className = className.substring(1);
                        return resolveFromClassName(className);
                    }

                    return resolveFromClass(classDesc);

                case INSTANCE_FIELD:
                    return resolveFromField((FieldInfo)classDesc.getInstanceFields().get(heapEntry.getFieldIndex()));

                case STATIC_FIELD:
                    return resolveFromField((FieldInfo)classDesc.getStaticFields().get(heapEntry.getFieldIndex()));

                case SUPERCLASS:
                case INTERFACES:
                    return MethodParameter.CLASS;

                case CLASS_LOADER:
                    return MethodParameter.CLASS_LOADER;

                default:
                    return MethodParameter.CURRENT_OBJECT;
                }
            }
            else
                return MethodParameter.CURRENT_OBJECT;
        }
    }

    private MethodParameter resolveFromClass(ClassDescriptor2 elementClass)
    {
        if (elementClass != null)
            return resolveFromClassName(elementClass.getName());
        else
            return MethodParameter.CURRENT_OBJECT;
    }

    private MethodParameter resolveFromClassName(String className)
    {
        try
        {
            return createEvaluator().resolveClass(className);
        }
        catch (Throwable ex)
        {
            return MethodParameter.CURRENT_OBJECT;
        }
    }

    private MethodParameter resolveFromField(FieldInfo fieldDesc)
    {
        try
        {
            return createEvaluator().resolveField(fieldDesc.getName());
        }
        catch (Throwable ex)
        {
            return MethodParameter.CURRENT_OBJECT;
        }
    }

    public ClassDescriptor2 getRootObject()
    {
        // Only a request without a path has a root class; with a path this returns null.
        if (path.isEmpty())
            return context.getHeapData().getRootClass();
        else
            return null;
    }

    private ScriptEvaluator createEvaluator()
    {
        return new ScriptEvaluator(getSessionConf2(), (ProfileData)context.getOwner());
    }

    private ProfileConnection getSessionConf2()
    {
        // This method and createEvaluator both cast the view's owner. The owner must therefore be
        // a FrontendFrame, and a ProfileData for the evaluator, or a ClassCastException follows.
        return ((FrontendFrame)context.getOwner()).getSessionConf();
    }
}
