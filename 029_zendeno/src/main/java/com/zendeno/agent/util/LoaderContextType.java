package com.zendeno.agent.util;

/**
 * The class loader context in which an interception's handler classes are loaded: the handlers of a
 * library probe are loaded next to the intercepted library. The id is handed to the native agent by
 * {@link com.zendeno.agent.InterceptionRegistry#getClassLoaderContextId}, where 0 stands for "no loader context".
 */
public enum LoaderContextType {
    HIBERNATE_4,
    MONGO_3_ASYNC,
    MONGO_4_ASYNC,
    APACHE_4_HTTP,
    APACHE_5_HTTP,
    OKHTTP,
    REACTOR_CLIENT,
    GRPC,
    KAFKA,
    JMS,
    JAKARTA_JMS,
    CASSANDRA_CONTEXT,
    CASSANDRA3_CONTEXT,
    LANG_CHAIN_4J,
    SPRING_AI,
    WEBLOGIC,
    WILDFLY,
    VERTX,
    JETTY_HANDLER,
    HBASE;

    public int getId() {
        return ordinal() + 1;
    }
}
