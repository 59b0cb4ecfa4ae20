/*
 * Turns a tree of query criterion objects into compact text without compiling against their
 * classes. render picks a case by the suffix of the runtime class name, reads the private fields
 * or public no-argument methods it needs by reflection, and recurses into child criteria. Each
 * LazyField and LazyMethod caches its reflective handle after the first lookup, which runs as a
 * privileged FieldLoader or MethodLoader. Any failure is reported to ProbeHandler, and the
 * object's toString() is returned instead.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Collection;
import java.util.Iterator;

public class CriteriaRenderer {
    /**
     * Each case keeps its own LazyField even when the field name repeats. A cached Field belongs
     * to one declaring class, and Field.get throws IllegalArgumentException on an instance of an
     * unrelated class.
     */
    private LazyField inPropertyName = new LazyField("propertyName");
    private LazyField likePropertyName = new LazyField("propertyName");
    private LazyField simplePropertyName = new LazyField("propertyName");
    private LazyField betweenPropertyName = new LazyField("propertyName");
    private LazyField ilikePropertyName = new LazyField("propertyName");
    private LazyField sizePropertyName = new LazyField("propertyName");
    private LazyField sizeOp = new LazyField("op");
    private LazyField criterion = new LazyField("criterion");
    private LazyField simpleOp = new LazyField("op");
    private LazyField conjunctionName = new LazyField("conjunction");
    private LazyField lhs = new LazyField("lhs");
    private LazyField rhs = new LazyField("rhs");
    private LazyField logicalOp = new LazyField("op");
    private LazyField criteria = new LazyField("criteria");
    private LazyField junctionOp = new LazyField("op");
    private LazyField criteriaImpl = new LazyField("criteriaImpl");
    private LazyField quantifier = new LazyField("quantifier");
    private LazyField subqueryOp = new LazyField("op");
    private LazyField propertyName = new LazyField("propertyName");
    private LazyField propertyNames = new LazyField("propertyNames");

    private LazyMethod criterionMethod = new LazyMethod("getCriterion");
    private LazyMethod entityOrClassNameMethod = new LazyMethod("getEntityOrClassName");
    private LazyMethod aliasMethod = new LazyMethod("getAlias");
    private LazyMethod projectionMethod = new LazyMethod("getProjection");
    private LazyMethod subcriteriaMethod = new LazyMethod("iterateSubcriteria");
    private LazyMethod expressionEntriesMethod = new LazyMethod("iterateExpressionEntries");

    /**
     * These groups are passed to loadMethods and loadFields; each group is resolved in one
     * privileged pass against one class.
     */
    private final LazyMethod[] criterionMethods = new LazyMethod[] {criterionMethod};
    private final LazyMethod[] criteriaImplMethods = new LazyMethod[] {entityOrClassNameMethod,
            aliasMethod, projectionMethod, subcriteriaMethod, expressionEntriesMethod};
    private final LazyField[] simpleExpressionFields = new LazyField[] {simplePropertyName, simpleOp};
    private final LazyField[] naturalIdFields = new LazyField[] {conjunctionName};
    private final LazyField[] likeFields = new LazyField[] {likePropertyName};
    private final LazyField[] inFields = new LazyField[] {inPropertyName};
    private final LazyField[] betweenFields = new LazyField[] {betweenPropertyName};
    private final LazyField[] notFields = new LazyField[] {criterion};
    private final LazyField[] ilikeFields = new LazyField[] {ilikePropertyName};
    private final LazyField[] sizeFields = new LazyField[] {sizePropertyName, sizeOp};
    private final LazyField[] logicalFields = new LazyField[] {lhs, rhs, logicalOp};
    private final LazyField[] junctionFields = new LazyField[] {criteria, junctionOp};
    private final LazyField[] subqueryFields = new LazyField[] {criteriaImpl, quantifier, subqueryOp};
    private final LazyField[] propertySubqueryFields = new LazyField[] {propertyName};
    private final LazyField[] propertiesSubqueryFields = new LazyField[] {propertyNames};

    /**
     * Cases are chosen by String.endsWith on the class name in a fixed order, and the first
     * matching suffix wins. A null criterion renders as "null"; an unmatched class or any
     * Throwable falls through to criterion.toString().
     */
    public String render(Object criterion) {
        if (criterion == null)
            return "null";

        try {
            Class<?> criterionClass = criterion.getClass();
            String className = criterionClass.getName();

            // CriteriaImpl
            if (className.endsWith("CriteriaImpl"))
                return renderCriteriaImpl(criterion, criterionClass);

            // CriterionEntry
            if (className.endsWith("CriterionEntry")) {
                // The entry only wraps a criterion, so the value from getCriterion is rendered in
                // its place.
                loadMethods(criterionMethods, criterionClass);
                return render(criterionMethod.invokeNoArgs(criterion));
            }

            // SimpleExpression
            if (className.endsWith("SimpleExpression")) {
                loadFields(simpleExpressionFields, criterionClass);
                // No spaces are added, so propertyName "age" with op "=" gives "age=?"; the
                // compared value is never read, only shown as ?.
                return (String) simplePropertyName.readValue(criterion) + simpleOp.readValue(criterion) + "?";
            }

            // IdentifierEqExpression
            if (className.endsWith("IdentifierEqExpression"))
                return "id = ?";

            // NaturalIdentifier
            if (className.endsWith("NaturalIdentifier")) {
                loadFields(naturalIdFields, criterionClass);
                // Renders the stored conjunction, so the result is whatever that junction case
                // produces.
                return render(conjunctionName.readValue(criterion));
            }

            // LikeExpression
            if (className.endsWith("LikeExpression")) {
                loadFields(likeFields, criterionClass);
                return likePropertyName.readValue(criterion) + " like ?";
            }

            // InExpression
            if (className.endsWith("InExpression")) {
                loadFields(inFields, criterionClass);
                return inPropertyName.readValue(criterion) + " in ?";
            }

            // BetweenExpression
            if (className.endsWith("BetweenExpression")) {
                loadFields(betweenFields, criterionClass);
                return betweenPropertyName.readValue(criterion) + " between ? and ?";
            }

            // NotExpression
            if (className.endsWith("NotExpression")) {
                loadFields(notFields, criterionClass);
                // The parameter criterion shadows the field, so this.criterion is needed to reach
                // the LazyField; the negated child recurses, e.g. "not age=?".
                return "not " + render(this.criterion.readValue(criterion));
            }

            // IlikeExpression
            if (className.endsWith("IlikeExpression")) {
                loadFields(ilikeFields, criterionClass);
                return ilikePropertyName.readValue(criterion) + " ilike ?";
            }

            // SizeExpression
            if (className.endsWith("SizeExpression")) {
                loadFields(sizeFields, criterionClass);
                // For example, propertyName "tags" with op ">" gives "tags.size>?".
                return sizePropertyName.readValue(criterion) + ".size" + sizeOp.readValue(criterion) + "?";
            }

            // LogicalExpression
            if (className.endsWith("LogicalExpression")) {
                loadFields(logicalFields, criterionClass);
                // Both sides recurse and the pair is bracketed, so nesting keeps its grouping:
                // "a=?", op "or" and "b=?" give "(a=? or b=?)".
                return '(' + render(lhs.readValue(criterion)) + ' ' + logicalOp.readValue(criterion) + ' '
                        + render(rhs.readValue(criterion)) + ')';
            }

            // Conjunction and Disjunction
            if (className.endsWith("Conjunction") || className.endsWith("Disjunction")) {
                // getDeclaredField does not search superclasses, and these fields are looked up on
                // the superclass, so the lookup class moves up one level first.
                criterionClass = criterionClass.getSuperclass();
                loadFields(junctionFields, criterionClass);
                // The op padded with spaces is the separator, and each child is rendered by
                // joinIterator; an empty collection gives "()".
                return '(' + joinIterator(" " + junctionOp.readValue(criterion) + " ",
                        ((Collection<?>) criteria.readValue(criterion)).iterator()) + ')';
            }

            // SimpleSubqueryExpression
            if (className.endsWith("SimpleSubqueryExpression")) {
                // The shared subquery fields are looked up on the direct superclass. With op "="
                // and a null quantifier, the output is "? = (" followed by the rendered subquery
                // and ")".
                loadFields(subqueryFields, criterionClass.getSuperclass());
                return "? " + withTrailingSpace(subqueryOp.readValue(criterion))
                        + withTrailingSpace(quantifier.readValue(criterion)) + "("
                        + render(criteriaImpl.readValue(criterion)) + ")";
            }

            // ExistsSubqueryExpression
            if (className.endsWith("ExistsSubqueryExpression")) {
                loadFields(subqueryFields, criterionClass.getSuperclass());
                return withTrailingSpace(quantifier.readValue(criterion)) + "("
                        + render(criteriaImpl.readValue(criterion)) + ")";
            }

            // PropertySubqueryExpression
            if (className.endsWith("PropertySubqueryExpression")) {
                loadFields(subqueryFields, criterionClass.getSuperclass());
                // Two passes on two classes: the shared subquery fields on the superclass, then
                // propertyName on the class itself.
                loadFields(propertySubqueryFields, criterionClass);
                return propertyName.readValue(criterion) + " " + withTrailingSpace(subqueryOp.readValue(criterion))
                        + withTrailingSpace(quantifier.readValue(criterion)) + "("
                        + render(criteriaImpl.readValue(criterion)) + ")";
            }

            // PropertiesSubqueryExpression
            if (className.endsWith("PropertiesSubqueryExpression")) {
                loadFields(subqueryFields, criterionClass.getSuperclass());
                loadFields(propertiesSubqueryFields, criterionClass);
                // Names are joined by commas without spaces, so {"a","b"} gives "(a,b) "; a null
                // or empty array gives "() ".
                return "(" + joinArray(",", (String[]) propertyNames.readValue(criterion)) + ") "
                        + withTrailingSpace(subqueryOp.readValue(criterion))
                        + withTrailingSpace(quantifier.readValue(criterion)) + "("
                        + render(criteriaImpl.readValue(criterion)) + ")";
            }
        } catch (Throwable t) {
            // This also catches the NullPointerException raised when a handle was never resolved,
            // so such objects still render through toString().
            ProbeHandler.handleThrowable(t);
        }
        return criterion.toString();
    }

    private static String withTrailingSpace(Object o) {
        // A null op or quantifier drops out without leaving a double space: null gives "", while
        // "all" gives "all ".
        return o == null ? "" : o + " ";
    }

    /**
     * Output is the entity, a colon, the alias (empty when null), bracketed subcriteria, bracketed
     * expression entries, and then the projection's toString() if there is one. With entity
     * "Person", no alias, no subcriteria and one like entry, it is "Person:[][name like ?]".
     */
    private String renderCriteriaImpl(Object criterion, Class<?> criterionClass) throws PrivilegedActionException,
            InvocationTargetException, IllegalAccessException {
        loadMethods(criteriaImplMethods, criterionClass);
        Object entityOrClassName = entityOrClassNameMethod.invokeNoArgs(criterion);
        Object alias = aliasMethod.invokeNoArgs(criterion);
        Object projection = projectionMethod.invokeNoArgs(criterion);
        // A null iterator makes renderIterator throw; render catches this and falls back to
        // toString().
        Iterator<?> subcriteria = (Iterator<?>) subcriteriaMethod.invokeNoArgs(criterion);
        Iterator<?> expressionEntries = (Iterator<?>) expressionEntriesMethod.invokeNoArgs(criterion);
        return entityOrClassName + ":" + (alias == null ? "" : alias) + renderIterator(subcriteria)
                + renderIterator(expressionEntries) + (projection == null ? "" : projection.toString());
    }

    /**
     * Each element goes through render, so plain strings come back through toString(); null or
     * empty input gives "".
     */
    public String joinArray(String separator, Object[] array) {
        if (array == null || array.length == 0)
            return "";

        StringBuilder sb = new StringBuilder();
        sb.append(render(array[0]));
        for (int i = 1; i < array.length; ++i)
            sb.append(separator).append(render(array[i]));
        return sb.toString();
    }

    /**
     * The iterator must be non-null. The first element gets no separator, so three elements get
     * two separators.
     */
    public String joinIterator(String separator, Iterator<?> iterator) {
        StringBuilder sb = new StringBuilder();
        if (iterator.hasNext())
            sb.append(render(iterator.next()));
        while (iterator.hasNext())
            sb.append(separator).append(render(iterator.next()));
        return sb.toString();
    }

    /**
     * The result is always bracketed, with ", " between rendered elements; an empty iterator gives
     * "[]".
     */
    private String renderIterator(Iterator<?> iterator) {
        if (!iterator.hasNext())
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        while (true) {
            sb.append(render(iterator.next()));
            if (!iterator.hasNext())
                break;
            sb.append(", ");
        }
        sb.append(']');
        return sb.toString();
    }

    private void loadMethods(LazyMethod[] methods, Class<?> criterionClass) throws PrivilegedActionException {
        // Only the last entry is tested. Once it is resolved, the lookup is skipped; while it
        // stays null, the lookup runs on every call. Handles come from the class passed on the
        // first call and are reused afterwards.
        if (methods[methods.length - 1].method == null)
            AccessController.doPrivileged(new MethodLoader(this, methods, criterionClass));
    }

    private void loadFields(LazyField[] fields, Class<?> criterionClass) throws PrivilegedActionException {
        // Same rule as loadMethods: the last field stands for its whole group.
        if (fields[fields.length - 1].field == null)
            AccessController.doPrivileged(new FieldLoader(this, fields, criterionClass));
    }
}
