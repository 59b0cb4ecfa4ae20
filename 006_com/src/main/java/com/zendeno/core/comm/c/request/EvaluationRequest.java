/*
 * Request that describes a value evaluation over a list of items, created only through static
 * factories. Each factory picks one of three private constructors and fills a different subset of
 * fields. The remaining fields keep their defaults of null or false. Every constructor replaces
 * the initial empty items list with the argument. The class adds no serialisation, so write falls
 * through to BaseMessage and throws.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.core.comm.command.StringMatchType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EvaluationRequest extends BaseMessage {

    private List items = new ArrayList();
    private StringMatchType valueKind;
    private Object value;
    private Object otherValue;
    private boolean cached;
    private File file;
    private String expression;
    private String secondExpression;
    private boolean resolved;

    /**
     * Sets resolved to true and stores the array as value, leaving otherValue null.
     */
    public static EvaluationRequest ofArray(int messageId, List items, StringMatchType valueKind, Object[] value) {
        return new EvaluationRequest(messageId, items, valueKind, true, value, null);
    }

    /**
     * Stores the expression as value and the recursive argument as cached. resolved stays false.
     */
    public static EvaluationRequest ofExpression(int messageId, List items, StringMatchType valueKind,
            String expression, boolean recursive) {
        return new EvaluationRequest(messageId, items, valueKind, expression, recursive);
    }

    /**
     * Uses the same constructor as ofExpression with a null value and cached false, so only items
     * and valueKind are set.
     */
    public static EvaluationRequest ofKind(int messageId, List items, StringMatchType valueKind) {
        return new EvaluationRequest(messageId, items, valueKind, null, false);
    }

    /**
     * Uses the same object for both value and otherValue, with kind PRIMITIVE_VALUE and resolved
     * true.
     */
    public static EvaluationRequest ofValue(int messageId, List items, Object otherValue) {
        return new EvaluationRequest(messageId, items, StringMatchType.PRIMITIVE_VALUE, true, otherValue, otherValue);
    }

    /**
     * Like ofValue, but with separate first and second values.
     */
    public static EvaluationRequest ofValues(int messageId, List items, Object value, Object otherValue) {
        return new EvaluationRequest(messageId, items, StringMatchType.PRIMITIVE_VALUE, true, value, otherValue);
    }

    /**
     * The only path that sets file and the two expression strings. The kind is EXPRESSION, and
     * value, cached and resolved keep their defaults.
     */
    public static EvaluationRequest ofFile(int messageId, List items, File file, String expression,
            String secondExpression) {
        return new EvaluationRequest(messageId, items, StringMatchType.EXPRESSION, file, expression, secondExpression);
    }

    private EvaluationRequest(int messageId, List items, StringMatchType valueKind, File file, String expression,
            String secondExpression) {
        super(messageId);
        this.items = items;
        this.valueKind = valueKind;
        this.file = file;
        this.expression = expression;
        this.secondExpression = secondExpression;
    }

    private EvaluationRequest(int messageId, List items, StringMatchType valueKind, boolean resolved, Object value,
            Object value2) {
        super(messageId);
        this.items = items;
        this.valueKind = valueKind;
        this.resolved = resolved;
        this.value = value;
        this.otherValue = value2;
    }

    private EvaluationRequest(int messageId, List items, StringMatchType valueKind, Object value, boolean cached) {
        super(messageId);
        this.items = items;
        this.valueKind = valueKind;
        this.value = value;
        this.cached = cached;
    }

    public List getItems() {
        return items;
    }

    public StringMatchType getValueKind() {
        return valueKind;
    }

    public Object getValue() {
        return value;
    }

    public Object getOtherValue() {
        return otherValue;
    }

    public boolean isCached() {
        return cached;
    }

    public File getFile() {
        return file;
    }

    public String getExpression() {
        return expression;
    }

    public String getSecondExpression() {
        return secondExpression;
    }

    public boolean isResolved() {
        return resolved;
    }
}
