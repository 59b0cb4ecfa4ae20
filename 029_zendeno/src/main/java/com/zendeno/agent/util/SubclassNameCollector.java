package com.zendeno.agent.util;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Hands the native side the sets into which it adds the names of loaded subclasses, keyed by the
 * name of the class whose subclasses are asked for. The native side looks a set up through the
 * method returned by lookupMethod and adds names to it with Set.add; the direct buffer it is
 * given with the collector must hold every key, each as a two-byte length and its UTF-8 bytes.
 */
public class SubclassNameCollector {
    private final Map subclassNames;

    public SubclassNameCollector(Map subclassNames) {
        this.subclassNames = subclassNames;
    }

    public int size() {
        return subclassNames.size();
    }

    /**
     * The bytes all keys take in the buffer.
     */
    public int encodedLength() {
        int length = 0;
        for (Iterator iterator = subclassNames.keySet().iterator(); iterator.hasNext(); ) {
            length += 2 + String.valueOf(iterator.next()).getBytes(StandardCharsets.UTF_8).length;
        }
        return length;
    }

    public int getRequiredSize() {
        return encodedLength();
    }

    /**
     * The set of subclass names for a class name, or null when that class was not asked for.
     */
    public Set lookup(String className) {
        return (Set)subclassNames.get(className);
    }

    public static Method lookupMethod() {
        try {
            return SubclassNameCollector.class.getMethod("lookup", String.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Method getCollectorMethod() {
        return lookupMethod();
    }
}
