/*
 * Attaches to a running JVM by the id in the first argument and asks it, through the HotSpot
 * attach interface, to write an HPROF heap dump to the file named in the second argument. It
 * echoes the VM's reply text to standard output and then detaches. saveHeapDump does the work and
 * printStream drains the reply, while main maps success to exit code 0 and any exception to exit
 * code 1.
 */
package com.zendeno.frontend.attach;

import com.zendeno.frontend.FrontendApplication;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;
import java.io.InputStream;

import sun.tools.attach.HotSpotVirtualMachine;

public class HprofDumper {

    public static void saveHeapDump(VirtualMachine vm, String fileName, boolean allObjects) throws IOException, AttachNotSupportedException {
        if (!(vm instanceof HotSpotVirtualMachine))
            throw new AttachNotSupportedException("The VM is not a hot spot VM which is required for saving HPROF dumps");

        // -all asks for every object, including unreachable ones, while -live asks for reachable
        // objects only.
        InputStream inputStream = ((HotSpotVirtualMachine) vm).dumpHeap(fileName, allObjects ? "-all" : "-live");
        printStream(vm, inputStream);
        vm.detach();
    }

    private static void printStream(VirtualMachine vm, InputStream inputStream) throws IOException {
        byte[] bytes = new byte[256];

        int r;
        do {
            // The loop ends once read returns -1 at the end of the stream.
            r = inputStream.read(bytes);
            if (r > 0) {
                String s = new String(bytes, 0, r, "UTF-8");
                System.out.print(s);
            }
        } while (r > 0);

        inputStream.close();
    }

    public static void main(String[] args) {
        FrontendApplication.initHelperProcess();
        try {
            VirtualMachine attach = VirtualMachine.attach(args[0]);
            saveHeapDump(attach, args[1], Boolean.parseBoolean(args[2]));
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

}
