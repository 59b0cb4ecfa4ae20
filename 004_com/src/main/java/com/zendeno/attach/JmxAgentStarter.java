/*
 * Starts the local JMX management agent inside another JVM and returns the connector address it
 * publishes. Inside TempDirRunner it attaches by pid, runs the jcmd command
 * ManagementAgent.start_local, drains the reply and detaches. It then reads the
 * sun.management.JMXConnectorServer.address counter from a monitored view of the same pid.
 */
package com.zendeno.attach;

import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.attach.proxy.attach.VirtualMachineHandle;
import com.zendeno.attach.monitor.MonitorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

public class JmxAgentStarter {

    public static String startJmxAgent(final String pid, String tempDir) throws IOException, AttachNotSupportedException, MonitorException {
        try {
            return TempDirRunner.runWithTempDir(tempDir, new Callable<String>() {
                @Override
                public String call() throws IOException, AttachNotSupportedException, URISyntaxException, MonitorException {
                    VirtualMachineHandle vm = VirtualMachineHandle.AttachFactory.getStatic().attach(pid);
                    InputStream inputStream = vm.executeCommand("jcmd", "ManagementAgent.start_local");
                    HeapDumpTool.drainStream(inputStream);
                    vm.detach();
                    return Attachable.getMonitorValue(Attachable.createMonitoredVm(pid), "sun.management.JMXConnectorServer.address");
                }
            });
        } catch (ClassNotFoundException cne) {
            throw new AttachNotSupportedException("not a hotspot vm", cne);
        } catch (NoSuchMethodException air) {
            throw new AttachNotSupportedException("not a hotspot vm", air);
        } catch (MonitorException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (AttachNotSupportedException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        try {
            AgentAttacher.redirectDebugOutput();
            AgentAttacher.extractLibraries();
            // args[0] is the pid, and a second argument is the temp dir only when exactly two are
            // given. On success the address goes to stdout.
            String tmpDir = args.length == 2 ? args[1] : null;
            String address = startJmxAgent(args[0], tmpDir);
            System.out.println(address);
            System.exit(0);
        } catch (Exception ex) {
            AgentAttacher.reportError(ex);
        }
    }
}
