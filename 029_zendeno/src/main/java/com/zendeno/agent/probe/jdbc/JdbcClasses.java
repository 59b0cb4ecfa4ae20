package com.zendeno.agent.probe.jdbc;

/**
 * Recognizes JDBC objects by the names of the interfaces their classes implement: the agent is
 * loaded where the java.sql types cannot be linked against.
 */
public class JdbcClasses {
    private static final String CONNECTION = "java.sql.Connection";
    private static final String STATEMENT = "java.sql.Statement";

    private static final ClassValue<Boolean> CONNECTION_CLASSES = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return implementsType(type, CONNECTION);
        }
    };

    private static final ClassValue<Boolean> STATEMENT_CLASSES = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return implementsType(type, STATEMENT);
        }
    };

    public static boolean isConnectionClass(Class<?> type) {
        return type != null && CONNECTION_CLASSES.get(type);
    }

    public static boolean isConnection(Object object) {
        return object != null && CONNECTION_CLASSES.get(object.getClass());
    }

    /**
     * Statements include prepared and callable statements, which extend java.sql.Statement.
     */
    public static boolean isStatement(Object object) {
        return object != null && STATEMENT_CLASSES.get(object.getClass());
    }

    /**
     * The creation info of a connection: the name of its class.
     */
    public static String describe(Object connection) {
        return connection.getClass().getName();
    }

    private static boolean implementsType(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(name)) {
                return true;
            }
            for (Class<?> i : c.getInterfaces()) {
                if (implementsType(i, name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
