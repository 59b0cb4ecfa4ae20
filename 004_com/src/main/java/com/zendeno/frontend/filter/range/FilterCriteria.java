/*
 * Describes and resolves what a heap walker filter applies to: either each object of the current
 * object set, or the target of one selected outgoing reference. The candidate list, the tree node
 * and the host view are fixed at construction. From them, describeCriteria builds the HTML header
 * shown by the filter dialogs, and getSelectedField works out the script type of the value being
 * tested. toEvalFilter and getElementType both build on that type. Type resolution goes through a
 * ScriptTypeResolver built from the session class path, and any failure falls back to
 * ScriptType.OBJECT.
 */
package com.zendeno.frontend.filter.range;

import com.welneria.bundle.types.JavaType;
import com.welneria.framework.gui.GuiUtils;
import com.zendeno.agent.scripts.EvalBooleanScript;
import com.zendeno.backend.ScriptEnvironment;
import com.zendeno.backend.script.ScriptDefinition;
import com.zendeno.backend.script.ScriptType;
import com.zendeno.backend.script.ScriptTypeResolver;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.FieldDescriptor;
import com.zendeno.core.events.ReferenceChainEntry;
import com.zendeno.core.events.ReferencePath;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.outgoing.OutgoingRootNode;
import com.zendeno.frontend.heapwalker.outgoing.ReferenceNodeBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class FilterCriteria {

    /**
     * Shared empty list used when the filter applies to the whole object set rather than to a
     * reference chain; describeCriteria and resolveSelectedField test for this with a size check,
     * not by identity.
     */
    public static final List<ReferenceChainEntry> EMPTY_CANDIDATES = Collections.emptyList();

    private static final Icon checkIcon = FrontendUtil.loadImage("check_16.png");

    private List<ReferenceChainEntry> candidates;
    private DefaultMutableTreeNode treeNode;
    private HeapWalkerView host;
    /**
     * Filled lazily by getSelectedField. The fields it depends on are only set in the constructor,
     * so the cached value never goes stale for one instance.
     */
    private ScriptType cachedSelection;

    public FilterCriteria (HeapWalkerView host) {
        this(EMPTY_CANDIDATES, null, host);
    }

    public FilterCriteria (List<ReferenceChainEntry> candidates, DefaultMutableTreeNode treeNode, HeapWalkerView host) {
        this.candidates = candidates;
        this.treeNode = treeNode;
        this.host = host;
    }

    public List<ReferenceChainEntry> getCandidates() {
        return candidates;
    }

    /**
     * The header line comes first, then each item as a list entry with the check icon. When there
     * are candidates, a "same outgoing reference chain" item always comes first. A second item
     * then depends on the filter type: for OBJECT it is chosen in the order array content,
     * selected reference, then each object; SCRIPT gets its own label; every other type gets the
     * primitive label.
     */
    public String describeCriteria(FilterType filterType) {
        List<String> criteriaItems = new ArrayList<String>();
        boolean hasCandidates = candidates.size() > 0;

        if (hasCandidates) {
            criteriaItems.add(FrontendMessages.getMessage("heapwalker.filter.same.outgoing.reference.chain"));
        }

        switch (filterType) {
            case OBJECT:
                StringBuilder builder = new StringBuilder();
                FilterType elementType = getElementType();
                if (elementType != null) {
                    if (hasCandidates) {
                        builder.append(FrontendMessages.getMessage("heapwalker.filter.array.content.of.reference",
                                elementType.toString()));
                    } else {
                        builder.append(FrontendMessages.getMessage("heapwalker.filter.array.content", elementType.toString()));
                    }
                } else if (hasCandidates) {
                    builder.append(FrontendMessages.getText("heapwalker.filter.selected.reference",
                            "The <b>selected reference</b> satisfies the following condition:"));
                } else {
                    builder.append(FrontendMessages.getMessage("heapwalker.filter.each.object"));
                }
                criteriaItems.add(builder.toString());
                break;
            case SCRIPT:
                criteriaItems.add(hasCandidates ? FrontendMessages.getMessage("heapwalker.filter.reference.script.label")
                    : FrontendMessages.getMessage("heapwalker.filter.object.script.label"));
                break;
            default:
                criteriaItems.add(FrontendMessages.getMessage("heapwalker.filter.primitive"));
        }

        String html = FrontendMessages.getText("heapwalker.filter.selection.criteria",
            "Select all objects <b>from the current object set</b> for which the following is true:");

        html += "<br><br>" + GuiUtils.toHtmlListWithIcon(checkIcon, criteriaItems);
        return html;
    }

    /**
     * The script takes two arguments in this order: the script context marker, then the selected
     * field's type. It returns a boolean and is bound to EvalBooleanScript, so a script written
     * against it acts as a yes/no predicate.
     */
    public ScriptDefinition toEvalFilter() {
        ScriptType selectedField = getSelectedField();

        List<Object> args = new ArrayList<Object>();
        args.add(ScriptType.SCRIPT_CONTEXT);
        args.add(selectedField);

        ScriptDefinition filter = new ScriptDefinition(JavaType.BOOLEAN,
            args, getSessionClassPath());

        return filter.forScriptClass(EvalBooleanScript.class);
    }

    /**
     * Returns the element type if the selected field is an array, otherwise null.
     */
    public FilterType getElementType() {
        // A root node stands for the object itself rather than a field, so it never counts as
        // array content.
        if (treeNode instanceof OutgoingRootNode) {
            return null;
        }

        Class<?> cl = getSelectedField().getTypeInfo().getJavaClass();
        if (cl != null && cl.isArray()) {
            // Drops the leading '[' of the JVM array class name and maps the rest to a filter
            // type; for example int[] has the name "[I", which leaves "I".
            return FilterType.fromDescriptor(cl.getName().substring(1));
        } else {
            return null;
        }
    }


    /**
     * Resolution can create a resolver and load classes, so it is done once and reused by
     * toEvalFilter and getElementType.
     */
    public ScriptType getSelectedField() {
        if (cachedSelection == null) {
            cachedSelection = resolveSelectedField();
        }
        return cachedSelection;
    }

    private ScriptType resolveSelectedField() {
        // With no candidates, the filter tests the objects themselves, so the type is the class of
        // the current object set.
        if (candidates.size() == 0) {
            return resolveClass(host.getObjectSet().getClassDesc());
        }

        ReferencePath path = null;
        if (treeNode instanceof ReferenceNodeBase) {
            ReferenceNodeBase node = (ReferenceNodeBase) treeNode;
            path = node.getReferencePath();
        }
        // Without a reference path or its source object there is nothing to inspect, so the
        // generic object type is used.
        if (path == null || path.getSource() == null) {
            return ScriptType.OBJECT;
        }

        ClassRecord desc = path.getSource().getClassDesc();

        switch (path.getReferenceType()) {
            case INSTANCE_FIELD:
                // The path's field index selects from the source class's instance field list;
                // static references index the static field list below in the same way.
                return resolveField((FieldDescriptor) desc.getInstanceFields().get(path.getFieldIndex()));
            case STATIC_FIELD:
                return resolveField((FieldDescriptor) desc.getStaticFields().get(path.getFieldIndex()));
            case SUPERCLASS:
            case INTERFACES:
                return ScriptType.CLASS;
            case CLASS_LOADER:
                return ScriptType.CLASS_LOADER;
            case OBJECT_ARRAY_CONTENT:
                // Element type of an object array: a name starting with "[L" loses both
                // characters, so "[Lcom.x.Foo" becomes "com.x.Foo". A name like "[[I" loses only
                // the first '[', leaving the inner array name "[I". A name without a leading '['
                // is resolved as the class itself.
                String s = desc.getClassName();
                if (s.charAt(0) == '[') {
                    s = s.substring(1);

                    if (s.length() > 0 && s.charAt(0) == 'L') {
                        s = s.substring(1);
                    }

                    return resolveClassName(s);
                }
                return resolveClass(desc);
            default:
                return ScriptType.OBJECT;
        }
    }

    private ScriptType resolveClass(ClassRecord desc) {
        if (desc != null) {
            return resolveClassName(desc.getClassName());
        } else {
            return ScriptType.OBJECT;
        }
    }

    private ScriptType resolveClassName(String className) {
        try {
            ScriptTypeResolver resolver = createResolver();
            return resolver.resolveClass(className);
        } catch (Throwable t) {
            return ScriptType.OBJECT;
        }
    }

    private ScriptType resolveField(FieldDescriptor field) {
        try {
            return createResolver().resolveFieldType(field.getTypeName());
        } catch (Throwable t) {
            return ScriptType.OBJECT;
        }
    }

    private ScriptTypeResolver createResolver() {
        // The host's parent frame is cast both to ScriptEnvironment here and to MainWindow in
        // getSessionClassPath, so the frame must implement both.
        return new ScriptTypeResolver(getSessionClassPath(), (ScriptEnvironment) host.getParentFrame());
    }

    private List<String> getSessionClassPath() {
        return ((MainWindow) host.getParentFrame()).getSessionConf().getClassPath();
    }

}
