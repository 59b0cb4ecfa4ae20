/*
 * Decides whether a call link matches, using the expansion info to resolve its ids.
 */
package com.zendeno.frontend.calltree.filter;

import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.core.model.HeapLink;

public interface NodeFilter {
    public boolean matches(HeapLink callNodeData, ExpansionInfo expansionInfo);
}
