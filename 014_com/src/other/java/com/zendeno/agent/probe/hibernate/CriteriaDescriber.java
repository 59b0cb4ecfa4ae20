/*
 * Builds a readable text form of a criteria object tree by reflection, choosing a template from
 * the suffix of each object's class name and recursing into nested criteria, junction members and
 * subqueries. Bound values are never read and appear as "?" placeholders. Field and method handles
 * are cached in instance fields and passed back to resolveField or resolveMethod on each visit. An
 * object whose class matches no suffix, or whose inspection throws, is described by its own
 * toString.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.reflect.ReflectiveAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

public class CriteriaDescriber extends ReflectiveAccessor {

    /**
     * Cached field handles, one per expression kind and property. Each starts as UNRESOLVED_FIELD
     * and is handed back to resolveField on every visit to its expression type.
     */
    private Field inPropertyName = UNRESOLVED_FIELD;
    private Field likePropertyName = UNRESOLVED_FIELD;
    private Field simplePropertyName = UNRESOLVED_FIELD;
    private Field betweenPropertyName = UNRESOLVED_FIELD;
    private Field ilikePropertyName = UNRESOLVED_FIELD;
    private Field sizePropertyName = UNRESOLVED_FIELD;
    private Field sizeOp = UNRESOLVED_FIELD;
    private Field notCriterion = UNRESOLVED_FIELD;
    private Field simpleOp = UNRESOLVED_FIELD;
    private Field naturalConjunction = UNRESOLVED_FIELD;
    private Field logicalLhs = UNRESOLVED_FIELD;
    private Field logicalRhs = UNRESOLVED_FIELD;
    private Field logicalOp = UNRESOLVED_FIELD;
    private Field junctionCriteria = UNRESOLVED_FIELD;
    private Field junctionOp = UNRESOLVED_FIELD;
    private Field subqueryCriteriaImpl = UNRESOLVED_FIELD;
    private Field subqueryQuantifier = UNRESOLVED_FIELD;
    private Field subqueryOp = UNRESOLVED_FIELD;
    private Field propertySubqueryPropertyName = UNRESOLVED_FIELD;
    private Field propertyNames = UNRESOLVED_FIELD;

    /**
     * Cached method handles, kept the same way as the field handles but resolved through
     * resolveMethod.
     */
    private Method criterionAccessor = UNRESOLVED_METHOD;
    private Method entityNameAccessor = UNRESOLVED_METHOD;
    private Method aliasAccessor = UNRESOLVED_METHOD;
    private Method projectionAccessor = UNRESOLVED_METHOD;
    private Method subcriteriaAccessor = UNRESOLVED_METHOD;
    private Method expressionEntriesAccessor = UNRESOLVED_METHOD;
    private Method natureAccessor = UNRESOLVED_METHOD;
    private Method conditionsAccessor = UNRESOLVED_METHOD;

    /**
     * A null input gives the text "null". For example, a SimpleExpression with propertyName "age"
     * and op ">" gives "age>?", with no spaces because the three parts are concatenated directly.
     */
    public String describe(boolean detrans, Object criteria) {
        if (criteria == null) return "null";

        try {
            Class c = criteria.getClass();
            String className = c.getName();

            if (className.endsWith("CriteriaImpl")) {
                return describeCriteriaImpl(detrans, criteria, c);
            }

            // Criterion
            if (className.endsWith("CriterionEntry")) {
                // A CriterionEntry only wraps another criterion, so its getCriterion result is
                // described in its place.
                criterionAccessor = resolveMethod(criterionAccessor, c, "getCriterion");
                return describe(detrans, invokeMethod(detrans, criterionAccessor, criteria));
            }
            if (className.endsWith("SimpleExpression")) {
                simplePropertyName = resolveField(simplePropertyName, c, "propertyName");
                simpleOp = resolveField(simpleOp, c, "op");
                // The cast to String makes the whole expression a String concatenation. A property
                // name of another type throws ClassCastException, which the catch below turns into
                // the toString fallback.
                return (String) getFieldValue(detrans, simplePropertyName, criteria) + getFieldValue(detrans, simpleOp, criteria) + "?";
            }
            if (className.endsWith("IdentifierEqExpression")) {
                // Identifier equality needs no fields, so the text is constant.
                return "id = ?";
            }
            if (className.endsWith("NaturalIdentifier")) {
                naturalConjunction = resolveField(naturalConjunction, c, "conjunction");
                // A natural identifier is described as the conjunction it holds.
                return describe(detrans, getFieldValue(detrans, naturalConjunction, criteria));
            }
            if (className.endsWith("LikeExpression")) {
                likePropertyName = resolveField(likePropertyName, c, "propertyName");
                return getFieldValue(detrans, likePropertyName, criteria) + " like ?";
            }
            if (className.endsWith("InExpression")) {
                inPropertyName = resolveField(inPropertyName, c, "propertyName");
                return getFieldValue(detrans, inPropertyName, criteria) + " in ?";
            }
            if (className.endsWith("BetweenExpression")) {
                betweenPropertyName = resolveField(betweenPropertyName, c, "propertyName");
                return getFieldValue(detrans, betweenPropertyName, criteria) + " between ? and ?";
            }
            if (className.endsWith("NotExpression")) {
                notCriterion = resolveField(notCriterion, c, "criterion");
                // The inner criterion is described recursively and prefixed, e.g. "not age>?".
                return "not " + describe(detrans, getFieldValue(detrans, notCriterion, criteria));
            }
            if (className.endsWith("IlikeExpression")) {
                ilikePropertyName = resolveField(ilikePropertyName, c, "propertyName");
                return getFieldValue(detrans, ilikePropertyName, criteria) + " ilike ?";
            }
            if (className.endsWith("SizeExpression")) {
                sizePropertyName = resolveField(sizePropertyName, c, "propertyName");
                sizeOp = resolveField(sizeOp, c, "op");
                // For example, propertyName "items" with op ">" gives "items.size>?".
                return getFieldValue(detrans, sizePropertyName, criteria) + ".size" + getFieldValue(detrans, sizeOp, criteria) + "?";
            }
            if (className.endsWith("LogicalExpression")) {
                logicalLhs = resolveField(logicalLhs, c, "lhs");
                logicalRhs = resolveField(logicalRhs, c, "rhs");
                logicalOp = resolveField(logicalOp, c, "op");
                // For example, lhs "a=?", op "or" and rhs "b like ?" give "(a=? or b like ?)".
                return '(' + describe(detrans, getFieldValue(detrans, logicalLhs, criteria)) +  ' ' + getFieldValue(detrans, logicalOp, criteria) + ' ' + describe(detrans, getFieldValue(detrans, logicalRhs, criteria)) + ')';
            }
            if (className.endsWith("Conjunction") || className.endsWith("Disjunction")) {
                // The junction's fields and methods are resolved on the superclass, not on the
                // matched class itself.
                Class cSuper = c.getSuperclass();
                junctionCriteria = resolveField(junctionCriteria, cSuper, "criteria");
                junctionOp = resolveField(junctionOp, cSuper, "op");
                // When both field handles resolve, the op text separates the described members, so
                // members "a=?" and "b=?" with op "and" give "(a=? and b=?)". Otherwise getNature
                // and conditions are used, with the nature lower-cased to serve as the separator.
                if (junctionOp != null && junctionCriteria != null) {
                    return '(' + joinIterator(detrans, " " + getFieldValue(detrans, junctionOp, criteria) + " ", ((Collection) getFieldValue(detrans, junctionCriteria, criteria)).iterator()) + ')';
                } else {
                    natureAccessor = resolveMethod(natureAccessor, cSuper, "getNature");
                    conditionsAccessor = resolveMethod(conditionsAccessor, cSuper, "conditions");
                    Object nature = invokeMethod(detrans, natureAccessor, criteria);
                    // A missing nature gives an empty string rather than empty parentheses.
                    if (nature == null) return "";
                    String typeName = nature.toString().toLowerCase();
                    return '(' + joinIterable(detrans, " " + typeName + " ", (Iterable) invokeMethod(detrans, conditionsAccessor, criteria)) + ')';
                }
            }
            if (className.endsWith("SimpleSubqueryExpression")) {
                // The subquery fields are resolved on the superclass. For example, op "=" and
                // quantifier "all" give "? = all (...)", with the trailing spaces supplied by
                // spacedOrEmpty.
                readSubqueryFields(c.getSuperclass());
                return "? " + spacedOrEmpty(getFieldValue(detrans, subqueryOp, criteria)) + spacedOrEmpty(getFieldValue(detrans, subqueryQuantifier, criteria)) + '(' + describe(detrans, getFieldValue(detrans, subqueryCriteriaImpl, criteria)) + ')';
            }
            if (className.endsWith("ExistsSubqueryExpression")) {
                readSubqueryFields(c.getSuperclass());
                // Only the quantifier is printed before the subquery; the op is not read for this
                // kind.
                return spacedOrEmpty(getFieldValue(detrans, subqueryQuantifier, criteria)) + '(' + describe(detrans, getFieldValue(detrans, subqueryCriteriaImpl, criteria)) + ')';
            }
            if (className.endsWith("PropertySubqueryExpression")) {
                readSubqueryFields(c.getSuperclass());
                propertySubqueryPropertyName = resolveField(propertySubqueryPropertyName, c, "propertyName");
                // For example, propertyName "price", op ">" and quantifier "any" give "price > any
                // (...)".
                return getFieldValue(detrans, propertySubqueryPropertyName, criteria) + " " + spacedOrEmpty(getFieldValue(detrans, subqueryOp, criteria)) + spacedOrEmpty(getFieldValue(detrans, subqueryQuantifier, criteria)) + '(' + describe(detrans, getFieldValue(detrans, subqueryCriteriaImpl, criteria)) + ')';
            }
            if (className.endsWith("PropertiesSubqueryExpression")) {
                readSubqueryFields(c.getSuperclass());
                propertyNames = resolveField(propertyNames, c, "propertyNames");
                // Each property name is passed through describe. A String matches no suffix, so it
                // comes back through toString unchanged. Names "a" and "b" with op "in" and no
                // quantifier therefore give "(a,b) in (...)".
                return '(' + joinArray(detrans, ",", (String[]) getFieldValue(detrans, propertyNames, criteria)) + ") " + spacedOrEmpty(getFieldValue(detrans, subqueryOp, criteria)) + spacedOrEmpty(getFieldValue(detrans, subqueryQuantifier, criteria)) + '(' + describe(detrans, getFieldValue(detrans, subqueryCriteriaImpl, criteria)) + ')';
            }
        } catch (Throwable t) {
            // Any reflective, cast or null failure at any level is reported, and this object's
            // toString is returned instead.
            ProbeHandler.handleThrowable(t);
        }
        // Also reached when the class name matches none of the suffixes above.
        return criteria.toString();
    }

    /**
     * Resolves the three handles shared by all four subquery branches against the given class.
     */
    private void readSubqueryFields(Class cSuper) {
        subqueryCriteriaImpl = resolveField(subqueryCriteriaImpl, cSuper, "criteriaImpl");
        subqueryQuantifier = resolveField(subqueryQuantifier, cSuper, "quantifier");
        subqueryOp = resolveField(subqueryOp, cSuper, "op");
    }

    /**
     * Appends a space after a non-null value and returns "" for null, so a missing op or
     * quantifier leaves no doubled space.
     */
    private static String spacedOrEmpty(Object o) {
        if (o == null) return "";
        return o + " ";
    }

    /**
     * The result is the entity name, a colon, the alias (empty when null), the bracketed
     * subcriteria, the bracketed expression entries, and then the projection's toString if one
     * exists. For example, entity "Order" with no alias, no subcriteria and one entry describing
     * "total>?" gives "Order:[][total>?]".
     */
    private String describeCriteriaImpl(boolean detrans, Object criteria, Class c) {
        entityNameAccessor = resolveMethod(entityNameAccessor, c, "getEntityOrClassName");
        aliasAccessor = resolveMethod(aliasAccessor, c, "getAlias");
        projectionAccessor = resolveMethod(projectionAccessor, c, "getProjection");
        subcriteriaAccessor = resolveMethod(subcriteriaAccessor, c, "iterateSubcriteria");
        expressionEntriesAccessor = resolveMethod(expressionEntriesAccessor, c, "iterateExpressionEntries");

        final Object entityName = invokeMethod(detrans, entityNameAccessor, criteria);
        final Object alias = invokeMethod(detrans, aliasAccessor, criteria);
        final Object projection = invokeMethod(detrans, projectionAccessor, criteria);
        // A null iterator makes describeIterator throw. The enclosing try in describe catches this
        // and falls back to toString.
        final Iterator subcriteria = (Iterator) invokeMethod(detrans, subcriteriaAccessor, criteria);
        final Iterator expressionEntries = (Iterator) invokeMethod(detrans, expressionEntriesAccessor, criteria);

        return entityName + ":" + (alias == null ? "" : alias) + describeIterator(detrans, subcriteria) +
                describeIterator(detrans, expressionEntries) +
                (projection == null ? "" : projection.toString());
    }

    /**
     * A null or empty array gives "". Otherwise the separator is placed only between described
     * elements, so ["a","b"] with "," gives "a,b".
     */
    private String joinArray(boolean detrans, String separator, Object[] array) {
        if (array == null || array.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(describe(detrans, array[0]));
        for (int i = 1 ; i < array.length ; i++) {
            sb.append(separator).append(describe(detrans, array[i]));
        }
        return sb.toString();
    }

    private String joinIterable(boolean detrans, String separator, Iterable itarable) {
        if (itarable == null) return "";
        return joinIterator(detrans, separator, itarable.iterator());
    }

    /**
     * A null iterator gives "". The first element is appended without a separator, so exactly one
     * separator lies between each pair of elements.
     */
    private String joinIterator(boolean detrans, String separator, Iterator iterator) {
        if (iterator == null) return "";
        StringBuilder sb = new StringBuilder();
        if (iterator.hasNext()) {
            sb.append(describe(detrans, iterator.next()));
        }
        while (iterator.hasNext()) {
            sb.append(separator).append(describe(detrans, iterator.next()));
        }
        return sb.toString();
    }

    /**
     * The result is always bracketed, with ", " between elements; no elements gives "[]". The loop
     * exits only through the return after the last element, because the empty case was already
     * handled.
     */
    private String describeIterator(boolean detrans, Iterator iterator) {
        if (!iterator.hasNext()) return "[]";
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        //noinspection InfiniteLoopStatement
        for (;;) {
            Object object = iterator.next();
            sb.append(describe(detrans, object));
            if (!iterator.hasNext()) {
                return sb.append(']').toString();
            }
            sb.append(", ");
        }
    }
}
