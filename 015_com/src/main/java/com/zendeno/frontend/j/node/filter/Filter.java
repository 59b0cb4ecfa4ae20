/*
 * Predicate over call entries, given a class lookup for resolving ids.
 */
package com.zendeno.frontend.j.node.filter;

import com.zendeno.core.model.CallEntry;
import com.zendeno.core.protocol.client.ClassLookup;

public interface Filter {

  boolean matches(CallEntry call, ClassLookup classLookup);

}
