package com.zendeno.agent.probe.mongo;

import com.zendeno.agent.probe.proxy.ProbeClass;

/**
 * Common base for Mongo resolvers. Callers should check isSupported before using the other methods
 * on an argument.
 */
public interface MongoResolver {
    ProbeClass getProbeClass();

    Object getDatabase(Object arg);

    String getNamespace(Object arg);

    String getDescription(Object arg);

    String getTargetName(Object arg);

    String getLabel(Object arg);

    Object getSource(Object arg);

    String getCommandName(Object arg);

    Object getResult(Object arg);

    String getResultText(Object arg);

    boolean isSupported(Object arg);
}
