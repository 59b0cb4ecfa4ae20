/*
 * Serializable holder for a call node's payload list and call-site id set; either field may be
 * null.
 */
package com.zendeno.core.model;

import com.zendeno.core.util.intsets.IntCollection;

import java.io.Serializable;
import java.util.List;

public class CallNodeData implements Serializable {
    public List payloads;
    public IntCollection callSites;
}
