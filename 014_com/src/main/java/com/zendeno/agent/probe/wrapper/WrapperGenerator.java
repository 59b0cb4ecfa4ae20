package com.zendeno.agent.probe.wrapper;

import com.zendeno.agent.probe.proxy.ProbeClassBuilder;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder.ProxyModifier;
import com.zendeno.agent.probe.proxy.ProbeException;
import com.zendeno.agent.util.reflect.ClassLoaderStores;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generates wrapper classes for callback interfaces with ProbeClassBuilder. A class name can be
 * defined only once in a class loader, so each wrapper is generated once per loader of the wrapped
 * interface and kept in that loader's shared store, which lives as long as the loader.
 */
public class WrapperGenerator {

    public static synchronized WrapperFactory generate(Class wrapped, String className, boolean payloadHolder) {
        Map<String, WrapperFactory> factories = ClassLoaderStores.getOrPutShared(wrapped,
                WrapperGenerator.class.getName(), new ConcurrentHashMap<String, WrapperFactory>());
        WrapperFactory factory = factories.get(className);
        if (factory == null) {
            try {
                factory = new WrapperFactory(wrapped, ProbeClassBuilder.createProxyClass(wrapped, className,
                        payloadHolder, ProxyModifier.FINAL, ProxyModifier.NONE, ProxyModifier.FINAL, true));
            } catch (NoSuchMethodException e) {
                throw new ProbeException("could not generate wrapper " + className + ": " + e);
            }
            factories.put(className, factory);
        }
        return factory;
    }
}
