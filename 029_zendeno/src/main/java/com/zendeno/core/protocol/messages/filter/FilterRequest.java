package com.zendeno.core.protocol.messages.filter;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.scripts.HeapObjectFilterScript;
import com.zendeno.core.comm.requests.heap.DataSetRequest;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.NamedReference;
import com.zendeno.core.protocol.messages.FilterType;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Filters the objects of the set at the index by what the reference path from each of them leads
 * to: a null or non-null reference, an instance of some classes, a primitive value or inclusive
 * range, a string match, or an expression evaluated in the live VM or a script evaluated on the
 * dump. The value is an array for primitive array comparisons. It holds scripts and class
 * records, so it is only passed within the process; read and write both throw.
 */
public class FilterRequest extends DataSetRequest {
    private final List<NamedReference> references;
    private final FilterType filterType;
    private final Object value;
    private final Object maxValue;
    private final boolean matchOptions;
    private final boolean primitiveComparison;
    private final String expression;
    private final File expressionContext;
    private final ResultFormatter resultFormatter;
    private final HeapObjectFilterScript script;
    private final String scriptSource;

    public FilterRequest(int setIndex, List<NamedReference> references, FilterType filterType, Object value, Object maxValue,
                         boolean matchOptions, boolean primitiveComparison, String expression, File expressionContext,
                         ResultFormatter resultFormatter, HeapObjectFilterScript script, String scriptSource) {
        super(setIndex);
        this.references = references;
        this.filterType = filterType;
        this.value = value;
        this.maxValue = maxValue;
        this.matchOptions = matchOptions;
        this.primitiveComparison = primitiveComparison;
        this.expression = expression;
        this.expressionContext = expressionContext;
        this.resultFormatter = resultFormatter;
        this.script = script;
        this.scriptSource = scriptSource;
    }

    /**
     * Only the instance-of request has something to look up in the analysis.
     */
    public void resolve(AbstractHeapAnalysis session) {
    }

    public List<NamedReference> getReferences() {
        return references;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public Object getValue() {
        return value;
    }

    public Object getMaxValue() {
        return maxValue;
    }

    /**
     * Whether string matches ignore case.
     */
    public boolean getMatchOptions() {
        return matchOptions;
    }

    public boolean isPrimitiveComparison() {
        return primitiveComparison;
    }

    public String getExpression() {
        return expression;
    }

    public File getExpressionContext() {
        return expressionContext;
    }

    public ResultFormatter getResultFormatter() {
        return resultFormatter;
    }

    public HeapObjectFilterScript getScript() {
        return script;
    }

    public String getScriptSource() {
        return scriptSource;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps the path ends that are instances of the named class, or with subclasses also of the
     * classes derived from it; resolve looks the classes up in the analysis.
     */
    public static class InstanceOfRequest extends FilterRequest {
        private final String className;
        private final boolean includeSubclasses;
        private final Set<ClassRecord> classDescs = new HashSet<>();

        public InstanceOfRequest(int setIndex, List<NamedReference> references, String className, boolean includeSubclasses,
                                 ResultFormatter resultFormatter) {
            super(setIndex, references, FilterType.INSTANCE_OF, null, null, false, false, null, null, resultFormatter, null, null);
            this.className = className;
            this.includeSubclasses = includeSubclasses;
        }

        @Override
        public void resolve(AbstractHeapAnalysis session) {
            classDescs.clear();
            for (ClassRecord classDesc : session.getClassDescs().values()) {
                for (ClassRecord current = classDesc; current != null; current = includeSubclasses ? current.getSuperClass() : null) {
                    if (className.equals(current.getClassName())) {
                        classDescs.add(classDesc);
                        break;
                    }
                }
            }
        }

        public Set<ClassRecord> getClassDescs() {
            return classDescs;
        }
    }
}
