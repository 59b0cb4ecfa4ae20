/*
 * Used by listVms to add the JVMs that ElevatedAttach.listJvms reports to the caller's result
 * list; it returns null and passes any exception on to the caller.
 */
package com.zendeno.frontend.attach;

import java.util.List;
import java.util.concurrent.Callable;

class ServiceVmCollector implements Callable {
    final List target;
    final VmTableModel owner;
    
    ServiceVmCollector(VmTableModel owner, List target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public Object call() throws Exception {
        target.addAll(ElevatedAttach.listJvms());
        return null;
    }
}
