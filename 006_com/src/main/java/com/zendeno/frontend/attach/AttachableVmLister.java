/*
 * Remote task that lists the JVMs the Attach API can see on this machine and wraps each descriptor
 * with JvmAttachTarget.forDescriptor. A descriptor whose wrapping throws IOException is left out,
 * so the result can be shorter than the list.
 */
package com.zendeno.frontend.attach;

import com.zendeno.frontend.elevation.RemoteTask;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AttachableVmLister implements RemoteTask {
    @Override
    public Object call() {
        List vms = VirtualMachine.list();
        List result = new ArrayList();
        Iterator i = vms.iterator();

        while (i.hasNext()) {
            VirtualMachineDescriptor desc = (VirtualMachineDescriptor) i.next();

            try {
                result.add(JvmAttachTarget.forDescriptor(desc));
            } catch (IOException e) {
            }
        }

        return result;
    }
}
