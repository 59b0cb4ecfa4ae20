/*
 * Describes one heap query request through static of factories, which pick the query type and
 * decide which of the shared fields are filled. Value queries carry a flag and two value objects.
 * Expression queries carry either a script file with live options, or a filter script with a
 * string converter. Fields that a given factory does not set keep their defaults (null or false).
 * InstanceOfQuery is the one subclass here that acts in apply, where it gathers matching records
 * into an identity set.
 */
package com.zendeno.core.query;

import com.zendeno.agent.scripts.HeapObjectFilterScript;
import com.zendeno.core.snapshot.DumpVisitor;
import com.zendeno.core.dump.analysis.InstanceCollector;
import com.zendeno.core.model.HeapRecord;
import com.zendeno.core.heap.SelectionItem;
import com.zendeno.core.protocol.heapwalker.HeapQueryType;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class HeapQuery extends HeapRequest {

    private List<SelectionItem> items;

    private HeapQueryType queryType;

    private boolean dumpFlag;

    /**
     * These hold whatever objects the chosen factory passed in; the string-expression factory
     * stores its expression here rather than in the expression field.
     */
    private Object value, secondValue;  // depending on query type

    private boolean flag;  // depending on query type

    private File file;

    private String expression;

    private LiveExpressionOptions liveOptions;

    private HeapObjectFilterScript script;

    private Function<String, String> converter;

    /**
     * The whole array goes into the first value slot and the second slot stays null. The flag is
     * set to true.
     */
    public static HeapQuery of(int requestID, List<SelectionItem> items, HeapQueryType queryType, Object[] values) {
        return new HeapQuery(requestID, items, queryType, true, values, null);
    }

    /**
     * This overload binds the expression to the Object parameter of the private constructor, so
     * getValue returns it, while getExpression stays null.
     */
    public static HeapQuery of(int requestID, List<SelectionItem> items, HeapQueryType queryType,
                               String expression, boolean dumpFlag) {
        return new HeapQuery(requestID, items, queryType, expression, dumpFlag);
    }

    /**
     * This creates a query with no value and with dumpFlag set to false.
     */
    public static HeapQuery of(int requestID, List<SelectionItem> items, HeapQueryType queryType) {
         return new HeapQuery(requestID, items, queryType, null, false);
    }

    /**
     * Returns the InstanceOfQuery subclass, so callers that later call apply get its instance
     * collection.
     */
    public static HeapQuery of(int requestID, List<SelectionItem> items, String classFilter, String name,
                               boolean includeSubclasses) {
        return new InstanceOfQuery(requestID, items, classFilter, name, includeSubclasses);
    }

    /**
     * The same object fills both value slots. For example, a value of 5 gives 5 for both getValue
     * and getSecondValue.
     */
    public static HeapQuery of(int requestID, List<SelectionItem> items, Object value) {
        return new HeapQuery(requestID, items, HeapQueryType.PRIMITIVE_VALUE, true, value, value);
    }

    public static HeapQuery of(int requestID, List<SelectionItem> items, Object value1, Object value2) {
        return new HeapQuery(requestID, items, HeapQueryType.PRIMITIVE_VALUE, true, value1, value2);
    }

    /**
     * This is the only factory that fills the file, expression and liveOptions fields, and it
     * fixes the type to EXPRESSION_LIVE.
     */
    public static HeapQuery of(int requestID, List<SelectionItem> items, File scriptFile, String expression,
                               LiveExpressionOptions options) {
        return new HeapQuery(requestID, items, HeapQueryType.EXPRESSION_LIVE, scriptFile, expression, options);
    }

    public static HeapQuery of(int requestID, List<SelectionItem> items, HeapObjectFilterScript script,
                               Function<String, String> converter) {
        return new HeapQuery(requestID, items, script, converter);
    }

    private HeapQuery(int requestID, List<SelectionItem> items, HeapQueryType queryType,
                      File file, String expression, LiveExpressionOptions options) {
        super(requestID);
        this.items = items;
        this.queryType = queryType;
        this.file = file;
        this.expression = expression;
        this.liveOptions = options;
    }

    private HeapQuery(int requestID, List<SelectionItem> items, HeapQueryType queryType, boolean flag,
                      Object value1, Object value2) {
        super(requestID);
        this.items = items;
        this.queryType = queryType;
        this.flag = flag;
        this.value = value1;
        this.secondValue = value2;
    }

    private HeapQuery(int requestID, List<SelectionItem> items, HeapQueryType queryType, Object value,
                      boolean dumpFlag) {
        super(requestID);
        this.items = items;
        this.queryType = queryType;
        this.value = value;
        this.dumpFlag = dumpFlag;
    }

    /**
     * This constructor always sets the type to EXPRESSION_DUMP, whatever the script holds, and
     * leaves value, file and expression null.
     */
    public HeapQuery(int requestID, List<SelectionItem> items, HeapObjectFilterScript script,
                     Function<String, String> converter) {
        super(requestID);
        this.queryType = HeapQueryType.EXPRESSION_DUMP;
        this.items = items;
        this.script = script;
        this.converter = converter;
    }

    public List<SelectionItem> getItems() {
        return items;
    }

    public HeapQueryType getQueryType() {
        return queryType;
    }

    public Object getValue() {
        return value;
    }

    public Object getSecondValue() {
        return secondValue;
    }

    public boolean isDumpFlag() {
        return dumpFlag;
    }

    public File getFile() {
        return file;
    }

    public String getExpression() {
        return expression;
    }

    public LiveExpressionOptions getLiveOptions() {
        return liveOptions;
    }

    public boolean isFlag() {
        return flag;
    }

    public HeapObjectFilterScript getScript() {
        return script;
    }

    public Function<String, String> getConverter() {
        return converter;
    }

    public void apply(DumpVisitor dumpVisitor) {
    }

    public static class InstanceOfQuery extends HeapQuery {

        /**
         * Membership is decided by reference identity, not by equals, so two equal but distinct
         * records are both kept. The set is also reused if apply runs more than once.
         */
        private Set<HeapRecord> seenObjects = Collections.newSetFromMap(new IdentityHashMap<HeapRecord,
                Boolean>());

        private String name;

        private String label;

        private boolean includeSubclasses;

        private InstanceOfQuery(int requestID, List<SelectionItem> items, String classFilter, String name,
                                boolean includeSubclasses) {
            // The classFilter argument becomes the name that is passed to the collector. The name
            // argument becomes only the display label.
            super(requestID, items, HeapQueryType.INSTANCE_OF, null, false);
            this.label = name;
            this.includeSubclasses = includeSubclasses;
            this.name = classFilter;
        }

        public String getLabel() {
            return label;
        }

        public boolean isIncludeSubclasses() {
            return includeSubclasses;
        }

        /**
         * Builds an InstanceCollector over the visitor, which adds matches to seenObjects; read
         * the results through getSeenObjects afterwards.
         */
        @Override
        public void apply(DumpVisitor dumpVisitor) {
            super.apply(dumpVisitor);
            InstanceCollector visitor = new InstanceCollector(dumpVisitor);
            visitor.collect(seenObjects, name, includeSubclasses);
        }

        public Set<HeapRecord> getSeenObjects() {
            return seenObjects;
        }
    }
}
