/*
 * Opens a JMX connection to a local JVM described by a JvmAttachTarget. If the target has no
 * connector address yet, the JVM's management agent is started through the attach API first, and
 * attach failures are turned into IOException.
 */
package com.zendeno.frontend.attach;

import com.install4j.api.context.UserCanceledException;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;

import java.io.IOException;
import java.util.HashMap;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

public class JmxAttachConnection extends AbstractJmxConnection {

    public JmxAttachConnection(JvmAttachTarget jvmAttachTarget, CredentialsProvider credentialsProvider, NotificationListener notificationListener, MessageListener messageListener) throws IOException, UserCanceledException {
        super(credentialsProvider, notificationListener);
        // A null address means the target's counters had no connector address, so the agent must
        // be loaded before a JMX service URL exists. The listener hears about this only in that
        // case.
        if (jvmAttachTarget.getConnectorAddress() == null) {
            messageListener.accept("Starting JMX management agent ...");
            try {
                jvmAttachTarget.loadConnectorAddress();
                // Loading can finish without publishing an address, and a null would fail later in
                // the JMXServiceURL constructor.
                if (jvmAttachTarget.getConnectorAddress() == null) throw new IOException("Could not find connector address");
            } catch (AttachNotSupportedException e) {
                throw new IOException(e);
            } catch (AgentInitializationException e) {
                throw new IOException(e);
            } catch (AgentLoadException e) {
                throw new IOException(e);
            }
        }
        // The environment map is empty, so any credentials come only from what the superclass's
        // connect does with the provider.
        connect(new JMXServiceURL(jvmAttachTarget.getConnectorAddress()), new HashMap());
    }
}
