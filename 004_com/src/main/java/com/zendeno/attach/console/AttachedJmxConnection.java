/*
 * Connects to the JMX agent of a process reached through an Attachable. If the attachable has no
 * connector address yet, it is first asked to find or start the connector. The address is then
 * handed to the base class, which handles credential and SSL retries. Any failure to attach or
 * load the agent surfaces as an IOException.
 */
package com.zendeno.attach.console;

import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.Attachable;
import com.zendeno.attach.ProgressReporter;
import com.zendeno.attach.proxy.attach.AgentInitializationException;
import com.zendeno.attach.proxy.attach.AgentLoadException;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.attach.monitor.MonitorException;
import com.zendeno.cli.console.EndOfInputException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

public class AttachedJmxConnection extends JmxConnectionBase {

    public AttachedJmxConnection(Attachable attachable, CredentialsProvider credentialsProvider, NotificationListener testConnectionListener, ProgressReporter progressReporter)
            throws IOException, EndOfInputException {
        super(credentialsProvider, testConnectionListener);

        // A non-null address means the connector is already known, so the attach step is skipped.
        if (attachable.getConnectorAddress() == null) {
            progressReporter.report(AttachMessages.getString("starting.jmx.agent.console"));
            try {
                attachable.loadConnectorAddress();
                // Loading can finish without producing an address, so the address is checked
                // again.
                if (attachable.getConnectorAddress() == null) {
                    throw new IOException("Could not find connector address");
                }
            } catch (AttachNotSupportedException ex) {
                // The attach, agent, monitor and URI errors are wrapped so that callers only have
                // to handle IOException.
                throw new IOException(ex);
            } catch (AgentLoadException ex) {
                throw new IOException(ex);
            } catch (AgentInitializationException ex) {
                throw new IOException(ex);
            } catch (MonitorException ex) {
                throw new IOException(ex);
            } catch (URISyntaxException ex) {
                throw new IOException(ex);
            }
        }

        // A fresh mutable map is passed because the base class adds credentials and socket
        // settings to it on retries.
        connectWithCredentials(new JMXServiceURL(attachable.getConnectorAddress()), new HashMap<>());
    }
}
