/*
 * Gets an attribute key object for a name by reflection on the given key class: it tries
 * valueOf(String) called with no receiver, then a String constructor. It throws if both yield
 * null.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.util.reflect.MethodLookup;

public class NettyHelper {

    public static final String ID_ATTRIBUTE_NAME = "__ejt_zendeno_id";

    public static Object getAttributeKey(Class attributeKeyClass, String name) {
        Object attributeKey = MethodLookup.findMethodHierarchy(attributeKeyClass, "valueOf", String.class)
                .invoke(null, name);
        // A null from valueOf is not final; only a null from the constructor as well ends in the
        // RuntimeException.
        if (attributeKey == null) {
            attributeKey = MethodLookup.findConstructor(attributeKeyClass, String.class).construct(name);
            if (attributeKey == null) {
                throw new RuntimeException("attribute key " + name + " not found");
            }
        }
        return attributeKey;
    }
}
