/*
 * Holds the data for an evaluation request. Instances come only from the static factories, since
 * all three constructors are private. Each constructor fills a different set of fields and leaves
 * the rest at their defaults: null, false or an empty value. write is inherited from BaseMessage
 * and writes nothing, and read throws.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.C.A;
import com.zendeno.core.calltree.request.FilterType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EvalMessage extends BaseMessage {

    /**
     * Every constructor replaces this empty list with the caller's list, which may be null.
     */
    private List<A> items = new ArrayList<A>();
    private FilterType kind;
    private boolean flag;
    private Object value;
    private Object value2;
    private File file;
    private String text1;
    private String text2;
    private boolean isPrimitive;

    /**
     * The array is stored as value, isPrimitive is set true and value2 stays null.
     */
    public static EvalMessage forArray(int mode, List<A> items,
            FilterType kind, Object[] value) {
        return new EvalMessage(mode, items, kind, true, value, null);
    }

    /**
     * The text is stored as value. flag is set from the argument and is what hasValue returns.
     */
    public static EvalMessage forText(int mode, List<A> items,
        FilterType kind, String text, boolean flag) {
        return new EvalMessage(mode, items, kind, text, flag);
    }

    public static EvalMessage forKind(int mode, List<A> items,
            FilterType kind) {
        // Uses the five-argument constructor with a null value and flag false, so hasValue is
        // false.
        return new EvalMessage(mode, items, kind, (String) null, false);
    }

    public static EvalMessage forPrimitive(int mode, List<A> items,
            Object value) {
        // The same object is stored as both value and value2, with kind PRIMITIVE_VALUE.
        return new EvalMessage(mode, items, FilterType.PRIMITIVE_VALUE, true, value, value);
    }

    /**
     * Keeps the saved value in value and the new value in value2, so getValue and getSecondValue
     * give the old and new values.
     */
    public static EvalMessage forPrimitiveChange(int mode, List<A> items,
            Object savedValue, Object newValue) {
        return new EvalMessage(mode, items, FilterType.PRIMITIVE_VALUE, true, savedValue, newValue);
    }

    public static EvalMessage forExpression(int mode, List<A> items,
            File file, String text1, String text2) {
        // Only this path sets file, text1 and text2. value stays null and both flags stay false.
        return new EvalMessage(mode, items, FilterType.EXPRESSION, file, text1, text2);
    }

    private EvalMessage(int mode, List<A> items, FilterType kind,
            File file, String text1, String text2) {
        super(mode);
        this.items = items;
        this.kind = kind;
        this.file = file;
        this.text1 = text1;
        this.text2 = text2;
    }

    private EvalMessage(int mode, List<A> items, FilterType kind,
            boolean flag, Object value, Object value2) {
        super(mode);
        this.items = items;
        this.kind = kind;
        this.isPrimitive = flag;
        this.value = value;
        this.value2 = value2;
    }

    private EvalMessage(int mode, List<A> items, FilterType kind,
        Object value, boolean flag) {
        super(mode);
        this.items = items;
        this.kind = kind;
        this.value = value;
        this.flag = flag;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public List<A> getItems() {
        return items;
    }

    public FilterType getKind() {
        return kind;
    }

    public Object getValue() {
        return value;
    }

    public Object getSecondValue() {
        return value2;
    }

    /**
     * Only the text constructor sets flag, so this is always false for the array, primitive and
     * expression factories.
     */
    public boolean hasValue() {
        return flag;
    }

    public File getFile() {
        return file;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    /**
     * True only for forArray, forPrimitive and forPrimitiveChange.
     */
    public boolean isPrimitive() {
        return isPrimitive;
    }

}
