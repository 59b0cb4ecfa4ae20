/*
 * Probe context that holds a RequestInfoReader and supplies the wrapper used to rewrite outgoing
 * requests.
 */
package com.zendeno.agent.probe.apache5.http;

import com.zendeno.agent.probe.codegen.ReflectionHolderLocal;

public abstract class ProbeContext2 extends ReflectionHolderLocal<RequestInfoReader> {

    public abstract RequestWrapper getRequestWrapper();

}
