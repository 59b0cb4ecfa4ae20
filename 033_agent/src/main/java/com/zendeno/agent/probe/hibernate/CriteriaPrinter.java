/*
 * Renders Hibernate Criteria objects and their criterion trees as short SQL-like text with ?
 * placeholders. It reads private fields and public getters by reflection, and picks the handling
 * by the suffix of the runtime class name rather than by compile-time types. describe is the entry
 * point and recurses through nested criteria, logical and junction expressions, negations and
 * subqueries. describeProjection, joinArray, joinIterator and describeList each call back into
 * describe for every element. The holder fields are caches shared by every call on this instance:
 * each group is resolved once against the first class seen, and any failure ends in the object's
 * own toString.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.AnnotationHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Iterator;

public class CriteriaPrinter {
    /**
     * Each holder names the private field or public no-arg method to read. Several share a name
     * such as propertyName but are kept apart because each caches a Field from a different
     * declaring class.
     */
    private FieldHolder inProperty = new FieldHolder("propertyName");
    private FieldHolder likeProperty = new FieldHolder("propertyName");
    private FieldHolder simpleProperty = new FieldHolder("propertyName");
    private FieldHolder betweenProperty = new FieldHolder("propertyName");
    private FieldHolder ilikeProperty = new FieldHolder("propertyName");
    private FieldHolder sizeProperty = new FieldHolder("propertyName");
    private FieldHolder sizeOp = new FieldHolder("op");
    private FieldHolder negatedCriterion = new FieldHolder("criterion");
    private FieldHolder simpleOp = new FieldHolder("op");
    private FieldHolder naturalIdentifier = new FieldHolder("conjunction");
    private FieldHolder logicalLhs = new FieldHolder("lhs");
    private FieldHolder logicalRhs = new FieldHolder("rhs");
    private FieldHolder logicalOp = new FieldHolder("op");
    private FieldHolder subcriteria = new FieldHolder("criteria");
    private FieldHolder junctionOp = new FieldHolder("op");
    private FieldHolder subqueryCriteria = new FieldHolder("criteriaImpl");
    private FieldHolder quantifier = new FieldHolder("quantifier");
    private FieldHolder subqueryOp = new FieldHolder("op");
    private FieldHolder subqueryProperty = new FieldHolder("propertyName");
    private FieldHolder subqueryProperties = new FieldHolder("propertyNames");
    private MethodHolder criterionGetter = new MethodHolder("getCriterion");
    private MethodHolder entityNameGetter = new MethodHolder("getEntityOrClassName");
    private MethodHolder aliasGetter = new MethodHolder("getAlias");
    private MethodHolder projectionGetter = new MethodHolder("getProjection");
    private MethodHolder subcriteriaIterator = new MethodHolder("iterateSubcriteria");
    private MethodHolder expressionEntriesGetter = new MethodHolder("iterateExpressionEntries");
    /**
     * These arrays are the groups passed to resolveMethods and resolveFields, and the last element
     * of each group decides whether the group is looked up again.
     */
    private final MethodHolder[] criterionGetters = new MethodHolder[] {criterionGetter};
    private final MethodHolder[] criteriaGetters = new MethodHolder[] {entityNameGetter, aliasGetter, projectionGetter, subcriteriaIterator, expressionEntriesGetter};
    private final FieldHolder[] simpleFields = new FieldHolder[] {simpleProperty, simpleOp};
    private final FieldHolder[] naturalIdFields = new FieldHolder[] {naturalIdentifier};
    private final FieldHolder[] likeFields = new FieldHolder[] {likeProperty};
    private final FieldHolder[] inFields = new FieldHolder[] {inProperty};
    private final FieldHolder[] betweenFields = new FieldHolder[] {betweenProperty};
    private final FieldHolder[] notFields = new FieldHolder[] {negatedCriterion};
    private final FieldHolder[] ilikeFields = new FieldHolder[] {ilikeProperty};
    private final FieldHolder[] sizeFields = new FieldHolder[] {sizeProperty, sizeOp};
    private final FieldHolder[] logicalFields = new FieldHolder[] {logicalLhs, logicalRhs, logicalOp};
    private final FieldHolder[] junctionFields = new FieldHolder[] {subcriteria, junctionOp};
    /**
     * This group is resolved on the superclass of every subquery expression, so one cached set
     * serves the simple, exists, property and properties variants.
     */
    private final FieldHolder[] subqueryFields = new FieldHolder[] {subqueryCriteria, quantifier, subqueryOp};
    private final FieldHolder[] propertySubqueryFields = new FieldHolder[] {subqueryProperty};
    private final FieldHolder[] propertiesSubqueryFields = new FieldHolder[] {subqueryProperties};

    /**
     * Chooses a branch by class-name suffix and builds the text from fields read through the
     * cached holders, recursing for child criteria. Unmatched classes fall through to
     * criterion.toString(), and so does any Throwable, which is reported to AnnotationHandler
     * first. A null argument gives the literal text null.
     */
    public String describe(Object criterion) {
        if (criterion == null) return "null";

        try {
            Class criterionClass = criterion.getClass();
            String criterionClassName = criterionClass.getName();

            // A whole Criteria, whether it is top-level or the inner query of a subquery
            // expression, goes to describeProjection.
            if (criterionClassName.endsWith("CriteriaImpl")) {
                return describeProjection(criterion, criterionClass);
            }
            // An entry wraps one criterion, so it is unwrapped through getCriterion and that
            // criterion is described instead.
            if (criterionClassName.endsWith("CriterionEntry")) {
                resolveMethods(criterionGetters, criterionClass);

                return describe(criterionGetter.invoke(criterion));
            }
            if (criterionClassName.endsWith("SimpleExpression")) {
                resolveFields(simpleFields, criterionClass);

                // Property, operator and placeholder are appended without spaces, so property age
                // with op > yields age>?.
                return new StringBuffer()
                        .append((String)simpleProperty.readField(criterion))
                        .append(simpleOp.readField(criterion))
                        .append("?").toString();
            }
            if (criterionClassName.endsWith("IdentifierEqExpression")) {
                return "id = ?";
            }
            if (criterionClassName.endsWith("NaturalIdentifier")) {
                resolveFields(naturalIdFields, criterionClass);

                // The natural-id criterion holds a conjunction, so the output is that junction's
                // parenthesised text.
                return describe(naturalIdentifier.readField(criterion));
            }
            if (criterionClassName.endsWith("LikeExpression")) {
                resolveFields(likeFields, criterionClass);

                return new StringBuffer()
                        .append(likeProperty.readField(criterion))
                        .append(" like ?").toString();
            }
            if (criterionClassName.endsWith("InExpression")) {
                resolveFields(inFields, criterionClass);

                return new StringBuffer()
                        .append(inProperty.readField(criterion))
                        .append(" in ?").toString();
            }
            if (criterionClassName.endsWith("BetweenExpression")) {
                resolveFields(betweenFields, criterionClass);

                return new StringBuffer()
                        .append(betweenProperty.readField(criterion))
                        .append(" between ? and ?").toString();
            }
            if (criterionClassName.endsWith("NotExpression")) {
                resolveFields(notFields, criterionClass);

                return new StringBuffer()
                        .append("not ")
                        .append(describe(negatedCriterion.readField(criterion))).toString();
            }
            // This suffix differs in case from LikeExpression, so the two branches never match the
            // same class.
            if (criterionClassName.endsWith("IlikeExpression")) {
                resolveFields(ilikeFields, criterionClass);

                return new StringBuffer()
                        .append(ilikeProperty.readField(criterion))
                        .append(" ilike ?").toString();
            }
            if (criterionClassName.endsWith("SizeExpression")) {
                resolveFields(sizeFields, criterionClass);

                // For example, property items with op = gives items.size=?.
                return new StringBuffer()
                        .append(sizeProperty.readField(criterion))
                        .append(".size")
                        .append(sizeOp.readField(criterion))
                        .append("?").toString();
            }
            if (criterionClassName.endsWith("LogicalExpression")) {
                resolveFields(logicalFields, criterionClass);

                // Both sides are described recursively and wrapped in parentheses. With op and,
                // sides a=? and b like ? become (a=? and b like ?).
                return new StringBuffer()
                        .append('(')
                        .append(describe(logicalLhs.readField(criterion)))
                        .append(' ')
                        .append(logicalOp.readField(criterion))
                        .append(' ')
                        .append(describe(logicalRhs.readField(criterion)))
                        .append(')').toString();
            }
            if (criterionClassName.endsWith("Conjunction") || criterionClassName.endsWith("Disjunction")) {
                // the fields are declared on the common junction superclass
                criterionClass = criterionClass.getSuperclass();

                resolveFields(junctionFields, criterionClass);

                // The op value, padded with spaces, joins the child criteria. Three children under
                // op or give (x or y or z), and an empty criteria list gives ().
                return new StringBuffer()
                        .append('(')
                        .append(joinIterator(" " + junctionOp.readField(criterion) + " ", ((Collection)subcriteria.readField(criterion)).iterator()))
                        .append(')').toString();
            }
            if (criterionClassName.endsWith("SimpleSubqueryExpression")) {
                // getDeclaredField sees only directly declared fields, so the shared subquery
                // fields are looked up on the superclass. The output is ?, then op and quantifier
                // (each with a trailing space, dropped when null), then the inner Criteria in
                // parentheses.
                resolveFields(subqueryFields, criterionClass.getSuperclass());

                return new StringBuffer()
                        .append("? ")
                        .append(describeWithSpace(subqueryOp.readField(criterion)))
                        .append(describeWithSpace(quantifier.readField(criterion)))
                        .append("(").append(describe(subqueryCriteria.readField(criterion))).append(")").toString();
            }
            if (criterionClassName.endsWith("ExistsSubqueryExpression")) {
                // Only the quantifier and the inner query are printed here. The op holder is
                // resolved with the group but is not read.
                resolveFields(subqueryFields, criterionClass.getSuperclass());

                return new StringBuffer()
                        .append(describeWithSpace(quantifier.readField(criterion)))
                        .append("(").append(describe(subqueryCriteria.readField(criterion))).append(")").toString();
            }
            if (criterionClassName.endsWith("PropertySubqueryExpression")) {
                resolveFields(subqueryFields, criterionClass.getSuperclass());
                // propertyName is declared on the subclass itself, so this second lookup uses the
                // class rather than its superclass.
                resolveFields(propertySubqueryFields, criterionClass);

                return new StringBuffer()
                        .append(subqueryProperty.readField(criterion)).append(" ")
                        .append(describeWithSpace(subqueryOp.readField(criterion)))
                        .append(describeWithSpace(quantifier.readField(criterion)))
                        .append("(").append(describe(subqueryCriteria.readField(criterion))).append(")").toString();
            }
            if (criterionClassName.endsWith("PropertiesSubqueryExpression")) {
                resolveFields(subqueryFields, criterionClass.getSuperclass());
                resolveFields(propertiesSubqueryFields, criterionClass);

                // The names are comma-joined without spaces. Each name goes through describe,
                // which returns a String's own text, so names a and b give (a,b) followed by op,
                // quantifier and the inner query.
                return new StringBuffer()
                        .append("(")
                        .append(joinArray(",", (String[])subqueryProperties.readField(criterion)))
                        .append(") ")
                        .append(describeWithSpace(subqueryOp.readField(criterion)))
                        .append(describeWithSpace(quantifier.readField(criterion)))
                        .append("(").append(describe(subqueryCriteria.readField(criterion))).append(")").toString();
            }
        } catch (Throwable t) {
            // The error is reported and swallowed so that describing never breaks the intercepted
            // call, and the toString fallback below runs.
            AnnotationHandler.handleThrowable(t);
        }
        return criterion.toString();
    }

    /**
     * Returns the value's text plus one trailing space, or an empty string for null, so absent
     * parts leave no double spaces.
     */
    private static String describeWithSpace(Object obj) {
        if (obj == null) return "";

        return new StringBuffer().append(obj).append(" ").toString();
    }

    /**
     * Calls all five getters after resolving them on the Criteria class. It concatenates the
     * entity name, a colon, the alias (empty when null), the subcriteria list, the
     * expression-entry list and the projection text. For example, it gives User:u[][age=?] when
     * there is no projection.
     */
    private String describeProjection(Object criterion, Class criterionClass) throws PrivilegedActionException, InvocationTargetException, IllegalAccessException {
        resolveMethods(criteriaGetters, criterionClass);

        Object entity = entityNameGetter.invoke(criterion);
        Object alias = aliasGetter.invoke(criterion);
        Object projection = projectionGetter.invoke(criterion);
        Iterator subcriteria = (Iterator)subcriteriaIterator.invoke(criterion);
        Iterator expressions = (Iterator)expressionEntriesGetter.invoke(criterion);

        return new StringBuffer()
                .append(entity)
                .append(":")
                .append(alias == null ? "" : alias)
                .append(describeList(subcriteria))
                .append(describeList(expressions))
                .append(projection == null ? "" : projection.toString()).toString();
    }

    /**
     * Describes each element and puts the separator only between elements. A null or empty array
     * gives an empty string, and one element gives just its description.
     */
    public String joinArray(String separator, Object[] array) {
        if (array == null || array.length == 0) return "";
        StringBuffer buffer = new StringBuffer();
        buffer.append(describe(array[0]));
        for (int i = 1; i < array.length; i++) {
            buffer.append(separator).append(describe(array[i]));
        }
        return buffer.toString();
    }

    /**
     * Uses the same joining rule for an iterator, which must not be null. An empty iterator gives
     * an empty string.
     */
    public String joinIterator(String separator, Iterator iterator) {
        StringBuffer buffer = new StringBuffer();
        if (iterator.hasNext()) buffer.append(describe(iterator.next()));
        while (iterator.hasNext()) {
            buffer.append(separator).append(describe(iterator.next()));
        }
        return buffer.toString();
    }

    /**
     * Builds a bracketed list of described elements separated by a comma and a space. An empty
     * iterator gives [], and two elements give [a, b].
     */
    private String describeList(Iterator iterator) {
        if (!iterator.hasNext()) return "[]";
        StringBuffer buffer = new StringBuffer();
        buffer.append('[');
        while (true) {
            buffer.append(describe(iterator.next()));
            if (!iterator.hasNext()) break;
            buffer.append(", ");
        }
        return buffer.append(']').toString();
    }

    // looks the methods up only while the last holder of the group is still unresolved
    private void resolveMethods(final MethodHolder[] methodHolders, final Class clazz) throws PrivilegedActionException {
        // Any name that can't be found is skipped and its holder stays null, so a later invoke
        // throws and describe falls back to toString.
        if (methodHolders[methodHolders.length - 1].method == null) {
            // Runs in a privileged block so that, when a security manager is installed, reflection
            // is checked against this class's own permissions.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    for (int i = 0; i < methodHolders.length; i++) {
                        try {
                            // getMethod with a null parameter list finds a public method with no
                            // parameters, inherited ones included.
                            methodHolders[i].method = clazz.getMethod(methodHolders[i].methodName, null);
                        } catch (Throwable t) {
                            continue;
                        }
                    }
                    return null;
                }
            });
        }
    }

    // looks the fields up only while the last holder of the group is still unresolved
    private void resolveFields(final FieldHolder[] fieldHolders, final Class clazz) throws PrivilegedActionException {
        if (fieldHolders[fieldHolders.length - 1].field == null) {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    for (int i = 0; i < fieldHolders.length; i++) {
                        try {
                            // getDeclaredField sees only fields declared directly on clazz, which
                            // is why callers pass the superclass for inherited fields.
                            Field field = clazz.getDeclaredField(fieldHolders[i].fieldName);
                            // The target fields are not necessarily public, so access checks are
                            // switched off before the Field is cached.
                            field.setAccessible(true);
                            fieldHolders[i].field = field;
                        } catch (Throwable t) {
                            continue;
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Holds a method name and a lazily resolved Method. The method field is volatile so that a
     * value set by one thread's resolve is visible to the others.
     */
    private static class MethodHolder {
        volatile Method method;
        String methodName;

        public MethodHolder(String methodName) {
            this.methodName = methodName;
        }

        /**
         * Calls the cached no-arg method, which must already be resolved.
         */
        Object invoke(Object object) throws InvocationTargetException, IllegalAccessException {
            return method.invoke(object, null);
        }

        Object invokeWith(Object object, Object[] args) throws InvocationTargetException, IllegalAccessException {
            return method.invoke(object, args);
        }
    }

    /**
     * Holds a field name and a lazily resolved Field, volatile for the same cross-thread
     * visibility.
     */
    private static class FieldHolder {
        volatile Field field;
        String fieldName;

        public FieldHolder(String fieldName) {
            this.fieldName = fieldName;
        }

        /**
         * Reads the cached field from the object; the field must already be resolved and made
         * accessible.
         */
        Object readField(Object object) throws InvocationTargetException, IllegalAccessException {
            return field.get(object);
        }
    }
}
