/*
 * Opens a JMX connection to a JVM running on this machine. If the attachable VM has no connector
 * address yet, it reports progress, asks the VM to resolve one and turns each attach failure into
 * an IOException. The address is then parsed as a JMX service URL, and its host must resolve to a
 * local address before the inherited connect is called with an empty environment map.
 */
package com.zendeno.attach.jmx;

import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.attach.AttachableVm;
import com.zendeno.attach.ProgressReporter;
import com.zendeno.attach.ProtocolException;
import com.zendeno.attach.console.CredentialsProvider;
import com.zendeno.cli.console.CliException;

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

public class LocalJmxAttach extends JmxConnection {

   public LocalJmxAttach(AttachableVm session, CredentialsProvider jmxExecutor, NotificationListener listener, ProgressReporter messagePrinter)
      throws IOException, CliException {
      super(jmxExecutor, listener);

      // The connector address is resolved only when missing, so a VM that already exposes one
      // connects without starting the agent.
      if (session.getConnectorAddress() == null) {
         messagePrinter.report(AttachMessages.getString("starting.jmx.agent.console"));

         try {
            // Resolving can finish without error and still leave the address null, so it is
            // checked again right after.
            session.resolveConnectorAddress();
            if (session.getConnectorAddress() == null) {
               throw new IOException("Could not find connector address");
            }
         } catch (AttachNotSupportedException notSupportedException) {
            throw new IOException(notSupportedException);
         } catch (ProtocolException loadException) {
            throw new IOException(loadException);
         } catch (AttachException initializationException) {
            throw new IOException(initializationException);
         } catch (URISyntaxException uriException) {
            throw new IOException(uriException);
         }
      }

      JMXServiceURL url = new JMXServiceURL(session.getConnectorAddress());
      // A host that resolves to a remote machine is refused before any connection attempt is made.
      if (!isLocalHost(url.getHost())) {
         throw new IOException(session.getConnectorAddress() + " is not a local host");
      } else {
         this.connect(url, new HashMap<>());
      }
   }

   /**
    * Gathers the addresses of every network interface, then resolves the host name to all of its
    * addresses. The result is true when any of them is loopback, the wildcard address, or bound to
    * a local interface. A name that does not resolve makes getAllByName throw an
    * UnknownHostException, which is an IOException.
    */
   private static boolean isLocalHost(String string) throws IOException {
      final Set<InetAddress> localAddresses = java.util.Collections.list(NetworkInterface.getNetworkInterfaces())
         .stream().flatMap(networkInterface -> java.util.Collections.list(networkInterface.getInetAddresses()).stream())
         .collect(Collectors.toSet());

      return Arrays.stream(InetAddress.getAllByName(string)).anyMatch(inetAddress -> inetAddress.isLoopbackAddress()
         || inetAddress.isAnyLocalAddress() || localAddresses.contains(inetAddress));
   }
}
