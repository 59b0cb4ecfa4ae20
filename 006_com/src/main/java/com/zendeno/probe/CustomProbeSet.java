/*
 * Compiles each probe in the inherited entry list, in list order.
 */
package com.zendeno.probe;

import com.zendeno.script.CompileContext;
import com.welneria.scripting.ScriptException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class CustomProbeSet extends CustomProbeContainer {
    public CustomProbeSet() {
    }

    public void writeProbes( CompileContext context ) throws IOException, ScriptException {
        List customProbes = getEntries();
        for ( Iterator it = customProbes.iterator(); it.hasNext(); ) {
            CustomProbe customProbe = (CustomProbe) it.next();
            // Each probe runs under a "Custom Probe" origin that is popped right after, so its own
            // nested origins such as "Meta Data" appear beneath it.
            context.pushOrigin("Custom Probe" );
            customProbe.writeContent( context );
            context.popOrigin();
        }
    }

}
