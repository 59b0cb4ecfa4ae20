/*
 * Starts the local management agent in a target VM through the jcmd command
 * ManagementAgent.start_local. It then returns that VM's sun.management.JMXConnectorServer.address
 * property, read through JvmDescriptor. main prints the address for the pid in args[0], with an
 * optional progress message in args[1].
 */
package com.zendeno.attach;

import com.zendeno.attach.vm.api.AttachUnsupportedException;
import com.zendeno.attach.vm.api.VirtualMachine;
import com.zendeno.attach.monitor.MonitorException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

public class LocalJmxAddress {
    public static String getLocalJmxAddress(final String pid, String progressMessage) throws IOException, AttachUnsupportedException, MonitorException {
        try {
            // The reply is drained and the VM detached before the address property is read, so the
            // property is read only after the agent has been started.
            return ProgressRunner.run(progressMessage, new Callable<String>() {
                public String call() throws IOException, AttachUnsupportedException, URISyntaxException, MonitorException {
                    VirtualMachine vm = VirtualMachine.Provider.getStatic().attach(pid);
                    HeapDumper.copyToStderr(vm.executeCommand("jcmd", "ManagementAgent.start_local"));
                    vm.detach();

                    return JvmDescriptor.getVmProperty(JvmDescriptor.getVmByPid(pid), "sun.management.JMXConnectorServer.address");
                }
            });
        } catch (ClassNotFoundException ex) {
            throw new AttachUnsupportedException("not a hotspot vm", ex);
        } catch (NoSuchMethodException ex) {
            throw new AttachUnsupportedException("not a hotspot vm", ex);
        } catch (MonitorException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        } catch (AttachUnsupportedException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        try {
            AttachBootstrap.setUp();
            AttachBootstrap.initialize();

            String progressMessage = null;
            if (args.length == 2) progressMessage = args[1];

            String address = getLocalJmxAddress(args[0], progressMessage);
            // Prints "null" when the VM has no address property.
            System.out.println(address);
            System.exit(0);
        } catch (Exception e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
            System.exit(1);
        }
    }

}
