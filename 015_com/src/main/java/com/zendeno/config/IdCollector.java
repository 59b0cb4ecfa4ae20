/*
 * Callback interface whose single method receives a collection of PrimitiveNames items.
 */
package com.zendeno.config;

import com.welneria.framework.model.PrimitiveNames;

import java.util.Collection;

public interface IdCollector {
    void idProviders(Collection<? extends PrimitiveNames> collection);
}
