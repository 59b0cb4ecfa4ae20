package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads shared by all driver resolvers: namespaces, operations and filters are looked up by
 * reflection on the runtime class of the object. Every accessor returns null on any failure.
 */
class MongoCommonContext {

    private MongoCommonContext() {
    }

    /**
     * The collection name of a MongoNamespace.
     */
    static String getNamespaceName(Object namespace) {
        Object name = invoke(namespace, "getCollectionName");
        return name == null ? null : name.toString();
    }

    static String namespaceToString(Object namespace) {
        return getNamespaceName(namespace);
    }

    /**
     * The full "database.collection" name of a MongoNamespace.
     */
    static String describeNamespace(Object namespace) {
        Object name = invoke(namespace, "getFullName");
        return name == null ? null : name.toString();
    }

    /**
     * The namespace held by an operations object; when its class has no "namespace" field, the
     * namespace of the nested "operations" object is read instead.
     */
    static String getOperationsNamespace(Object operations) {
        if (operations == null) {
            return null;
        }
        try {
            Field namespaceField = ReflectionHelper.findField(operations.getClass(), "namespace").field;
            if (namespaceField != null) {
                Object namespace = namespaceField.get(operations);
                return namespace == null ? null : getNamespaceName(namespace);
            }
            Field operationsField = ReflectionHelper.findField(operations.getClass(), "operations").field;
            if (operationsField != null) {
                Object nested = operationsField.get(operations);
                return nested == null || nested == operations ? null : getOperationsNamespace(nested);
            }
        } catch (Throwable ignored) {
            // ignored
        }
        return null;
    }

    static Object getFilter(Object filterContainer) {
        return invoke(filterContainer, "getFilter");
    }

    /**
     * The collection name an operation runs on, read through its getNamespace getter.
     */
    static String getOperationName(Object operation) {
        Object namespace = invoke(operation, "getNamespace");
        return namespace == null ? null : getNamespaceName(namespace);
    }

    static Object getOperationQuery(Object operation) {
        return getFilter(operation);
    }

    private static Object invoke(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = ReflectionHelper.findMethodWithSupers(target.getClass(), methodName, ReflectionHelper.NO_CLASSES).method;
            return method == null ? null : method.invoke(target, ReflectionHelper.NO_ARGS);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
