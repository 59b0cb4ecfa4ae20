/*
 * Derives, from the current heap walker selection, the value type a filter condition will test,
 * plus an HTML explanation of the filter shown above the input panel. With an empty reference
 * chain it inspects the walker's selected object or selected class. Otherwise it looks at the
 * selected tree node's reference and resolves the type of the field, class or array element that
 * the reference points to. The resolved Instruction is cached on first use, and both
 * buildFilterQuery and getArrayElementType read it through getValueType. Type names become
 * Instructions through a CodeGenerator created for each lookup from the session's class path.
 */
package com.zendeno.frontend.condition;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.model.ReferenceInfo;
import com.zendeno.core.model.ReferenceStep;
import com.zendeno.core.model.TypedRef;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.panels.references.nodes.GroupNode;
import com.zendeno.frontend.references.nodes.ReferenceNode;
import com.zendeno.script.codegen.CodeGenerationException;
import com.zendeno.script.codegen.CodeGenerator;
import com.zendeno.script.signature.Instruction;
import com.zendeno.script.signature.InstructionKind;
import com.sylanex.core.script.ScriptType;
import com.welneria.framework.gui.SwingLafUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Creates a textual description and determines the value type for the condition panel.
 */
public class FilterDescriber {
    /**
     * Shared empty chain used when nothing is selected in a reference tree; the one-argument
     * constructor relies on it.
     */
    public static final List<ReferenceStep> EMPTY = Collections.emptyList();

    private static final Icon CHECK_ICON = GuiHelper.loadIcon("check_16.png");

    private static final String LI_OPEN = "<li>";
    private static final String LI_CLOSE = "</li>";

    private List<ReferenceStep> references;
    private DefaultMutableTreeNode selectedNode;
    private HeapWalkerView walker;
    /**
     * Filled lazily by getValueType and never reset, which holds because references and
     * selectedNode are fixed at construction.
     */
    private Instruction cachedType;

    public FilterDescriber(HeapWalkerView walker) {
        this(EMPTY, null, walker);
    }

    public FilterDescriber(List<ReferenceStep> references, DefaultMutableTreeNode selectedNode, HeapWalkerView walker) {
        this.references = references;
        this.selectedNode = selectedNode;
        this.walker = walker;
    }

    public List<ReferenceStep> getReferences() {
        return references;
    }

    public String describe(ValueType valueType) {
        StringBuilder sb = new StringBuilder();
        sb.append(SwingLafUtils.iconHtml(CHECK_ICON));
        sb.append("Select all objects <b>from the current object set</b> for which the following is true:<br><br>");
        sb.append("<ul>");

        // A non-empty chain adds the reference chain bullet and switches the wording below from
        // "Each object" to "the selected reference".
        boolean hasReferences = references.size() > 0;
        if (hasReferences) {
            sb.append(LI_OPEN);
            sb.append("The object has an outgoing reference chain just like the selected one");
            sb.append(LI_CLOSE);
        }

        sb.append(LI_OPEN);
        // Example: OBJECT with no references and a non-array selection yields "Each object
        // satisfies the following condition:"; every primitive type falls to the default text.
        switch (valueType) {
        case SCRIPT:
            if (hasReferences) {
                sb.append("The selected reference");
            } else {
                sb.append("Each object");
            }
            sb.append(" passes the following filter script:");
            break;
        case OBJECT:
            // For an int[] value this is INTEGER, so the text reads "The integer array content ...
            // satisfies the following condition:".
            ValueType arrayElementType = getArrayElementType();
            if (arrayElementType != null) {
                sb.append("The ");
                sb.append(arrayElementType.toString());
                sb.append(" array content");
                if (hasReferences) {
                    sb.append(" of the <b>selected reference</b>");
                }
            } else if (hasReferences) {
                sb.append("The <b>selected reference</b>");
            } else {
                sb.append("Each object");
            }
            sb.append(" satisfies the following condition:");
            break;
        default:
            sb.append("The selected primitive value satisfies the following condition:");
        }

        sb.append(LI_CLOSE);
        sb.append("</ul>");
        return sb.toString();
    }

    public InstructionKind buildFilterQuery() {
        Instruction valueType = getValueType();
        List<Instruction> list = new ArrayList<Instruction>();
        list.add(valueType);
        // The filter script is typed by a single instruction, the resolved value type, and carries
        // the session class path.
        return new InstructionKind(ScriptType.FILTER, list, getClassPath());
    }

    public ValueType getArrayElementType() {
        // A group node stands for several references, so no single array element type applies.
        if (selectedNode instanceof GroupNode) {
            return null;
        }
        Class javaClass = getValueType().getTypeInfo().getJavaClass();
        if (javaClass != null
                && javaClass.isArray()) {
            // getName of an array class is its descriptor, for example "[I"; dropping the leading
            // '[' leaves "I", which fromDescriptor maps to INTEGER. For String[] the remainder
            // "Ljava.lang.String;" matches no code, so the result is null.
            return ValueType.fromDescriptor(
                    javaClass.getName().substring(1)
            );
        }
        return null;
    }

    public Instruction getValueType() {
        // Resolution can involve class cache lookups and code generator calls, so it runs once per
        // describer.
        if (cachedType == null) {
            cachedType = resolveType();
        }
        return cachedType;
    }

    private Instruction resolveType() {
        // Without a reference chain the type comes from the walker's object set. A selected
        // primitive array maps through its descriptor, any other selected object gives OBJECT, and
        // with no selected object the selected class id is resolved.
        if (references.size() == 0) {
            HeapDumpSetData heapDumpSet = walker.getObjectSet();
            TypedRef selectedObject = heapDumpSet.getSelectedObject();
            if (selectedObject != null
                    && selectedObject.getObjectKind() != null) {
                String arrayTypeCode = arrayTypeCode(selectedObject);
                if (arrayTypeCode != null) {
                    return typeFromName(arrayTypeCode);
                } else {
                    return Instruction.OBJECT;
                }
            } else {
                return resolveObjectType(heapDumpSet.getSelectedClassId());
            }
        }

        // Only a ReferenceNode carries a reference; any other node, or a reference without a
        // holder, gives OBJECT.
        ReferenceInfo lastTempNode =
                selectedNode instanceof ReferenceNode
                ? ((ReferenceNode) selectedNode).getReference()
                : null;
        if (lastTempNode == null
                || lastTempNode.getHolder() == null) {
            return Instruction.OBJECT;
        }

        // The holder's class info supplies the field lists that the reference index points into,
        // so the index must be valid for the list chosen by the reference type.
        CallNodeData node = lastTempNode.getHolder().getClassInfo();
        switch (lastTempNode.getType()) {
        case INSTANCE_FIELD:
            FieldInfo f1 = (FieldInfo) node.getInstanceFields().get(lastTempNode.getIndex());
            return fieldType(f1);
        case STATIC_FIELD:
            FieldInfo f2 = (FieldInfo) node.getStaticFields().get(lastTempNode.getIndex());
            return fieldType(f2);
        case SUPERCLASS:
        case INTERFACES:
            // Superclass and interface references point at class objects.
            return Instruction.JAVA_CLASS;
        case CLASS_LOADER:
            return Instruction.CLASS_LOADER;
        case CLASS_ARRAY_CONTENT:
            String className = node.getClassName();
            // For an array class name, the first two characters are removed before the rest is
            // resolved by name; a non-array name is resolved as the holder's own class.
            if (className.charAt(0) == '[') {
                return typeFromName(className.substring(1).substring(1));
            } else {
                // not an array class
                return typeOfClass(node);
            }
        default:
            return Instruction.OBJECT;
        }
    }

    /**
     * Maps each primitive array kind to its JVM descriptor, e.g. INT_ARRAY to "[I". Object arrays
     * and non-array kinds return null, which resolveType turns into OBJECT.
     */
    private String arrayTypeCode(TypedRef object) {
        TypeTag kind = object.getObjectKind();
        if (kind != null) {
            switch (kind) {
            case BOOLEAN_ARRAY:
                return "[Z";

            case BYTE_ARRAY:
                return "[B";

            case CHAR_ARRAY:
                return "[C";

            case SHORT_ARRAY:
                return "[S";

            case INT_ARRAY:
                return "[I";

            case LONG_ARRAY:
                return "[J";

            case FLOAT_ARRAY:
                return "[F";

            case DOUBLE_ARRAY:
                return "[D";

            }
        }
        return null;
    }

    private Instruction resolveObjectType(Long reference) {
        // A null or zero class id skips the cache lookup, and typeOfClass then returns OBJECT.
        CallNodeData classInfo =
            reference != null
            && reference.longValue() != 0
            ? (CallNodeData) walker.getHeapData().getClassCache().lookup(reference)
            : null;
        return typeOfClass(classInfo);
    }

    private Instruction typeOfClass(CallNodeData classInfo) {
        if (classInfo != null) {
            return typeFromName(classInfo.getClassName());
        } else {
            return Instruction.OBJECT;
        }
    }

    private Instruction typeFromName(String className) {
        return createTypeResolver().forClassName(className);
    }

    private Instruction fieldType(FieldInfo f) {
        try {
            // A field type that cannot be resolved falls back to OBJECT instead of propagating the
            // exception.
            return createTypeResolver().forFieldType(f.getTypeName());
        } catch (CodeGenerationException ex) {
            return Instruction.OBJECT;
        }
    }

    private CodeGenerator createTypeResolver() {
        // A fresh resolver per lookup, built from the current class path and session context.
        return new CodeGenerator(getClassPath(),walker.getSessionContext());
    }

    private List<String> getClassPath() {
        return walker.getSessionContext().getSettings().getClassPath();
    }
}
