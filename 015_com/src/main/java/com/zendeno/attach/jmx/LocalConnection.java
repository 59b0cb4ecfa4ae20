/*
 * Connects to a process given as an Attachable by reading its connector address. When there is no
 * address yet, it reports progress and asks the process to load one before connecting. Each
 * checked failure of that step is wrapped in IOException, so callers deal only with IOException
 * and EndOfInputException.
 */
package com.zendeno.attach.jmx;

import com.zendeno.attach.Attachable;
import com.zendeno.attach.ProgressReporter;
import com.zendeno.attach.proxy.attach.AgentInitializationException;
import com.zendeno.attach.proxy.attach.AgentLoadException;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.attach.console.CredentialsProvider;
import com.zendeno.attach.monitor.MonitorException;
import com.zendeno.cli.console.EndOfInputException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

public class LocalConnection extends JmxConnection {
    public LocalConnection(Attachable process, CredentialsProvider credentialsProvider,
                           NotificationListener listener, ProgressReporter progressSink)
            throws IOException, EndOfInputException
    {
        super(credentialsProvider, listener);
        if (process.getConnectorAddress() == null) {
            progressSink.report("Starting JMX management agent ...");
            try {
                process.loadConnectorAddress();
                // Loading can finish without producing an address, and that is treated as a
                // failure here instead of passing null to JMXServiceURL.
                if (process.getConnectorAddress() == null) {
                    throw new IOException("Could not find connector address");
                }
            } catch (AttachNotSupportedException e) {
                throw new IOException(e);
            } catch (AgentLoadException e) {
                throw new IOException(e);
            } catch (AgentInitializationException e) {
                throw new IOException(e);
            } catch (MonitorException e) {
                throw new IOException(e);
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        JMXServiceURL serviceURL = new JMXServiceURL(process.getConnectorAddress());
        // A fresh environment for each connection, since connect may add credentials or a socket
        // factory to it.
        connect(serviceURL, new HashMap<>());
    }
}
