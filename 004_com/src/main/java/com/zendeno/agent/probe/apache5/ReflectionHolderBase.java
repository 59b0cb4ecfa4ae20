/*
 * Binds the holder type parameter to MongoProbe.ReflectionAccessor for all Mongo wrapper classes.
 */
package com.zendeno.agent.probe.apache5;

import com.zendeno.agent.probe.codegen.ReflectionHolderLocal;

public abstract class ReflectionHolderBase extends ReflectionHolderLocal<MongoProbe.ReflectionAccessor> {
}
