/*
 * Opens a JMX connection to a JVM running on the same machine. The constructor first makes sure
 * the attached JVM exposes a connector address, asking it to start its management agent when it
 * has none. It then parses that address into a service URL and rejects it unless its host resolves
 * to an address of this machine. Finally it hands the URL to the inherited credential-aware
 * connect with an empty environment. Every agent start-up failure is rethrown as IOException, so
 * callers deal with one exception type besides cancellation.
 */
package com.zendeno.attach.jmx;

import com.install4j.api.context.UserCanceledException;
import com.zendeno.attach.AgentLaunchException;
import com.zendeno.attach.AgentStartException;
import com.zendeno.attach.AttachException;
import com.zendeno.attach.AttachedJvm;
import com.zendeno.attach.ProgressReporter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

import static com.zendeno.attach.LocalizedMessages.message;

public class LocalAgentConnection extends JmxConnectionBase {

    public LocalAgentConnection(AttachedJvm attachedJvm, ConnectionSettings connectionSettings, NotificationListener connectionListener, ProgressReporter progressReporter) throws IOException, UserCanceledException {
        super(connectionSettings, connectionListener);
        // A null address means no agent is listening yet, so the progress message and the agent
        // start happen only in that case.
        if (attachedJvm.getConnectorAddress() == null) {
            progressReporter.report(message("starting.jmx.agent.console"));
            try {
                attachedJvm.startAgent();
                // startAgent gives no address back, so the address is read again; if it is still
                // null after the start, that counts as a failure.
                String connectorAddress = attachedJvm.getConnectorAddress();
                if (connectorAddress == null) {
                    throw new IOException("Could not find connector address");
                }
            } catch (AgentStartException e) {
                throw new IOException(e);
            } catch (AttachException e) {
                throw new IOException(e);
            } catch (AgentLaunchException e) {
                throw new IOException(e);
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        JMXServiceURL serviceURL = new JMXServiceURL(attachedJvm.getConnectorAddress());
        String host = serviceURL.getHost();
        // only connector addresses that resolve to this machine are accepted
        if (!isLocalHost(host)) {
            throw new IOException(attachedJvm.getConnectorAddress() + " is not a local host");
        }
        connectWithCredentials(serviceURL, new HashMap<String, Object>());
    }

    /**
     * Collects every address bound to any local network interface, then resolves the host name to
     * all of its addresses. The host is accepted if any one of them is loopback, the wildcard
     * address, or one of the interface addresses. For example, localhost resolves to a loopback
     * address and passes. A name that cannot be resolved makes getAllByName throw
     * UnknownHostException, which callers receive as an IOException.
     */
    private static boolean isLocalHost(String host) throws IOException {
        Set<InetAddress> hostInetAddresses = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(networkInterface -> Collections.list(networkInterface.getInetAddresses()).stream())
                .collect(Collectors.toSet());
        return Arrays.stream(InetAddress.getAllByName(host))
                .anyMatch(address -> address.isLoopbackAddress() || address.isAnyLocalAddress() || hostInetAddresses.contains(address));
    }
}
