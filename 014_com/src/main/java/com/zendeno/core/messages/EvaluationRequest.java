/*
 * Describes an evaluation over a list of named references and is built only through the static
 * create overloads. Each overload picks one of three private constructors, and that choice decides
 * which fields end up set. The getters return the fields unchanged. apply does nothing here;
 * InstanceQueryRequest overrides it to look up classes by name in a heap analysis and keep them in
 * an identity set.
 */
package com.zendeno.core.messages;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.heap.collections.ObjectGraphWalker;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.NamedReference;
import com.zendeno.core.recording.FilterType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class EvaluationRequest extends BaseRequest {

    private List<NamedReference> items = new ArrayList<>();
    private FilterType mode;
    private boolean hasValue;
    private Object valueA;
    private Object valueB;
    private File file;
    private String text;
    private String description;
    private boolean enabled;

    /**
     * The array is stored whole as valueA, with enabled true and valueB null.
     */
    public static EvaluationRequest create(int id, List<NamedReference> items, FilterType mode, Object[] values) {
        return new EvaluationRequest(id, items, mode, true, values, null);
    }

    /**
     * This resolves to the constructor taking an Object and a boolean, so text becomes valueA and
     * enabled becomes hasValue, while getText and isEnabled stay null and false.
     */
    public static EvaluationRequest create(int id, List<NamedReference> items, FilterType mode, String text, boolean enabled) {
        return new EvaluationRequest(id, items, mode, text, enabled);
    }

    /**
     * Uses the same constructor as above, with valueA null and hasValue false.
     */
    public static EvaluationRequest create(int id, List<NamedReference> items, FilterType mode) {
        return new EvaluationRequest(id, items, mode, null, false);
    }

    /**
     * Returns the InstanceQueryRequest subclass, whose mode is INSTANCE_OF.
     */
    public static EvaluationRequest create(int id, List<NamedReference> items, String text, String description, boolean enabled) {
        return new InstanceQueryRequest(id, items, text, description, enabled);
    }

    /**
     * A single value fills both valueA and valueB; for example, 5 gives the pair 5 and 5 under
     * PRIMITIVE_VALUE.
     */
    public static EvaluationRequest create(int id, List<NamedReference> items, Object value) {
        return new EvaluationRequest(id, items, FilterType.PRIMITIVE_VALUE, true, value, value);
    }

    public static EvaluationRequest create(int id, List<NamedReference> items, Object valueA, Object valueB) {
        return new EvaluationRequest(id, items, FilterType.PRIMITIVE_VALUE, true, valueA, valueB);
    }

    /**
     * Only this path sets file, text and description; enabled and hasValue stay false.
     */
    public static EvaluationRequest create(int id, List<NamedReference> items, File file, String text, String description) {
        return new EvaluationRequest(id, items, FilterType.EXPRESSION, file, text, description);
    }

    private EvaluationRequest(int id, List<NamedReference> items, FilterType mode, File file, String text, String description) {
        super(id);
        this.items = items;
        this.mode = mode;
        this.file = file;
        this.text = text;
        this.description = description;
    }

    private EvaluationRequest(int id, List<NamedReference> items, FilterType mode,  boolean enabled, Object valueA, Object valueB) {
        super(id);
        this.items = items;
        this.mode = mode;
        this.enabled = enabled;
        this.valueA = valueA;
        this.valueB = valueB;
    }

    private EvaluationRequest(int id, List<NamedReference> items, FilterType mode, Object valueA, boolean hasValue) {
        super(id);
        this.items = items;
        this.mode = mode;
        this.valueA = valueA;
        this.hasValue = hasValue;
    }

    public List<NamedReference> getItems() {
        return this.items;
    }

    public FilterType getMode() {
        return this.mode;
    }

    public Object getValueA() {
        return this.valueA;
    }

    public Object getValueB() {
        return this.valueB;
    }

    public boolean hasValue() {
        return this.hasValue;
    }

    public File getFile() {
        return this.file;
    }

    public String getText() {
        return this.text;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void apply(HeapAnalysis snapshot) {
    }

    public static class InstanceQueryRequest extends EvaluationRequest {
        /**
         * Membership is by reference identity, so two distinct ClassData objects that are equal
         * both stay in the set.
         */
        private Set<ClassData> instances = Collections.newSetFromMap(new IdentityHashMap<>());
        private String label;
        private String expression;
        private boolean strict;

        /**
         * Arguments map by name, not by meaning: text becomes label, description becomes
         * expression, and enabled becomes strict. The base fields get INSTANCE_OF, a null value
         * and hasValue false.
         */
        private InstanceQueryRequest(int id, List<NamedReference> items, String text, String description, boolean enabled) {
            super(id, items, FilterType.INSTANCE_OF, null, false);
            this.expression = description;
            this.strict = enabled;
            this.label = text;
        }

        public String getExpression() {
            return this.expression;
        }

        public boolean isStrict() {
            return this.strict;
        }

        @Override
        public void apply(HeapAnalysis snapshot) {
            super.apply(snapshot);
            (new ObjectGraphWalker(snapshot)).findClassesByName(this.instances, this.label, this.strict);
        }

        public Set<ClassData> getInstances() {
            return this.instances;
        }
    }

}
