/*
 * Describes a value or expression filter over a list of traversal orders and is built only through
 * the static of overloads, which pick the FilterType and decide which fields are set. The three
 * private constructors fill separate groups of fields: file, expression and text; flagValue, value
 * and other; or value and flag. Fields outside the chosen group keep their defaults. prepare is a
 * no-op hook that InstanceOfExpressionMessage overrides to resolve classes against a HeapAnalysis
 * before its instances are read.
 */
package com.zendeno.core.request.params;

import com.zendeno.core.calltree.request.FilterType;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.e.heapquery.ObjectGraphWalker;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.TraversalOrder;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class ValueExpressionMessage extends Query
{

    private List<TraversalOrder> items;
    private FilterType kind;
    /**
     * Set only by the value-and-flag constructor, for example from includeSubclasses in the
     * class-name overload.
     */
    private boolean flag;
    private Object value;
    private Object other;
    private File file;
    private String expression;
    private String text;
    /**
     * Set only by the constructor taking a flag and two objects; each of overload that uses that
     * constructor passes true.
     */
    private boolean flagValue;

    /**
     * The array goes into value, other stays null and flagValue is true.
     */
    public static ValueExpressionMessage of(int type, List<TraversalOrder> items, FilterType kind, Object[] values)
    {
        return new ValueExpressionMessage(type, items, kind, true, values, null);
    }

    /**
     * className is stored in value and includeSubclasses in flag.
     */
    public static ValueExpressionMessage of(int type, List<TraversalOrder> items, FilterType kind, String className,
            boolean includeSubclasses)
    {
        return new ValueExpressionMessage(type, items, kind, className, includeSubclasses);
    }

    /**
     * Leaves value null and flag false; a FilterType third argument selects this overload over the
     * Object one because it is more specific.
     */
    public static ValueExpressionMessage of(int type, List<TraversalOrder> items, FilterType kind)
    {
        return new ValueExpressionMessage(type, items, kind, null, false);
    }

    /**
     * Returns the InstanceOfExpressionMessage subclass, with classA as the type name, classB as
     * the package name and strict as includeSubtypes.
     */
    public static ValueExpressionMessage of(int type, List<TraversalOrder> items, String classA, String classB,
            boolean strict)
    {
        return new InstanceOfExpressionMessage(type, items, classA, classB, strict);
    }

    /**
     * One argument fills both value and other: of(t, items, 5) gives value 5, other 5 and kind
     * PRIMITIVE_VALUE.
     */
    public static ValueExpressionMessage of(int type, List<TraversalOrder> items, Object a)
    {
        return new ValueExpressionMessage(type, items, FilterType.PRIMITIVE_VALUE, true, a, a);
    }

    public static ValueExpressionMessage of(int type, List<TraversalOrder> items, Object a, Object b)
    {
        return new ValueExpressionMessage(type, items, FilterType.PRIMITIVE_VALUE, true, a, b);
    }

    /**
     * The only overload that fills file, expression and text; value, other and both flags stay at
     * their defaults.
     */
    public static ValueExpressionMessage of(int type, List<TraversalOrder> items, File file, String expression,
            String text)
    {
        return new ValueExpressionMessage(type, items, FilterType.EXPRESSION, file, expression, text);
    }

    private ValueExpressionMessage(int type, List<TraversalOrder> items, FilterType kind, File file, String expression,
            String text)
    {
        super(type);
        this.items = items;
        this.kind = kind;
        this.file = file;
        this.expression = expression;
        this.text = text;
    }

    private ValueExpressionMessage(int type, List<TraversalOrder> items, FilterType kind, boolean flag, Object a,
            Object b)
    {
        super(type);
        this.items = items;
        this.kind = kind;
        this.flagValue = flag;
        this.value = a;
        this.other = b;
    }

    private ValueExpressionMessage(int type, List<TraversalOrder> items, FilterType kind, Object value, boolean flag)
    {
        super(type);
        this.items = items;
        this.kind = kind;
        this.value = value;
        this.flag = flag;
    }

    public List<TraversalOrder> getItems()
    {
        return items;
    }

    public FilterType getKind()
    {
        return kind;
    }

    public Object getValue()
    {
        return value;
    }

    public Object getOther()
    {
        return other;
    }

    public boolean isFlag()
    {
        return flag;
    }

    public File getFile()
    {
        return file;
    }

    public String getExpression()
    {
        return expression;
    }

    public String getText()
    {
        return text;
    }

    public boolean isFlagValue()
    {
        return flagValue;
    }

    /**
     * Does nothing here, so it can be called on any instance; only InstanceOfExpressionMessage
     * adds work.
     */
    public void prepare(HeapAnalysis controller)
    {
    }

    public static class InstanceOfExpressionMessage extends ValueExpressionMessage
    {

        /**
         * Identity-based, so two ClassInfo objects are separate members unless they are the same
         * reference.
         */
        private Set<ClassInfo> instances = Collections.newSetFromMap(new IdentityHashMap<ClassInfo, Boolean>());
        private String typeName;
        private String pkgName;
        private boolean includeSubtypes;

        private InstanceOfExpressionMessage(int type, List<TraversalOrder> items, String typeName, String pkgName,
                boolean includeSubtypes)
        {
            // Uses the value-and-flag constructor with a null value and false, so the base fields
            // carry only the kind INSTANCE_OF.
            super(type, items, FilterType.INSTANCE_OF, null, false);
            this.pkgName = pkgName;
            this.includeSubtypes = includeSubtypes;
            this.typeName = typeName;
        }

        public String getPkgName()
        {
            return pkgName;
        }

        public boolean isIncludeSubtypes()
        {
            return includeSubtypes;
        }

        @Override
        public void prepare(HeapAnalysis c)
        {
            // Passes the identity set, typeName and includeSubtypes to
            // ObjectGraphWalker.findClassesByName; until prepare runs, getInstances returns an
            // empty set.
            super.prepare(c);
            new ObjectGraphWalker(c).findClassesByName(instances, typeName, includeSubtypes);
        }

        public Set<ClassInfo> getInstances()
        {
            return instances;
        }

    }

}
