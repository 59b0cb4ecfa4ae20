/*
 * Opens a JMX connection to a target VM for the interactive console. If the handle has no
 * connector address yet, it reports progress, asks the handle to start the JMX agent in that VM,
 * and then connects to the address as a JMXServiceURL with an empty environment map. Any failure
 * while starting the agent surfaces as an IOException, including the address still being absent
 * afterwards.
 */
package com.zendeno.attach.c;

import com.zendeno.attach.AgentAttachException;
import com.zendeno.attach.AgentHandle;
import com.zendeno.attach.AgentLaunchException;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.StatusReporter;
import com.zendeno.cli.console.InputClosedException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

public class AgentConsole extends JmxClientBase {
	
	public AgentConsole(AgentHandle agentHandle, ConnectionOptions options, 
			NotificationListener notificationListener, StatusReporter statusReporter) throws IOException,
			InputClosedException {
		super(options, notificationListener);
		
		// Start the JMX agent in the target VM if it does not publish a connector address yet
		if (agentHandle.getConnectorAddress() == null) {
			statusReporter.report(AttachMessages.getString("starting.jmx.agent.console"));
			
			try {
				agentHandle.startJmxAgent();
				// Starting the agent can return without publishing an address. A null address
				// would otherwise reach the JMXServiceURL constructor below.
				if (agentHandle.getConnectorAddress() == null)
					throw new IOException("Could not find connector address");
			} catch (AttachException e) {
				throw new IOException(e);
			} catch (AgentLaunchException e) {
				throw new IOException(e);
			} catch (AgentAttachException e) {
				throw new IOException(e);
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		}
		
		connect(new JMXServiceURL(agentHandle.getConnectorAddress()), new HashMap<String, Object>());
	}
}
