/*
 * Connects to a remote agent through the channel factory and, separately, builds a load-info
 * handler from a session entry in an XML config file. loadConfig resolves the file and parses it
 * with external entities and DTD loading off. It reads the license key and the matching session,
 * then writes the whole document back to a string and packs all of it into one LoadInfo.
 */
package com.zendeno.core.connection;

import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.core.comm.ChannelFactory;
import com.zendeno.core.comm.event.LoadInfoHandler;
import com.zendeno.core.comm.recording.LoadInfo;
import com.zendeno.core.comm.SshConnection;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RemoteAgentConnection extends AgentConnection {
  public RemoteAgentConnection(String host, int port, int connectTimeout, LoadInfoHandler loadInfoHandler,
                               boolean clientServerMode) throws IOException {
    agent = ChannelFactory.createRemote(host, port, connectTimeout, loadInfoHandler,
            this, clientServerMode);
    // Blocks until the channel reports an established connection or an error; an error makes it
    // throw IOException.
    connect();
  }

  /**
   * Assumes the factory built an SshConnection; any other channel type makes the cast throw
   * ClassCastException.
   */
  public int tryOpenSocket() {
    return ((SshConnection) agent).tryOpenSocket();
  }

  public ProbeHandle getProbe(String key) {
    return (ProbeHandle) agent.getProbeMap().get(key);
  }

  public static LoadInfoHandler loadConfig(int sessionId, File configFile) {
    try {
      configFile = resolveConfigFile(configFile);
      if (configFile == null) {
        throw new IllegalArgumentException("config.xml not found");
      }
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      // the config is read as plain data, without external entities or DTDs
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      documentBuilderFactory.setExpandEntityReferences(false);
      Element rootElement = documentBuilderFactory.newDocumentBuilder().
              parse(configFile).getDocumentElement();
      Element licenseKeyEl = (Element) rootElement.getElementsByTagName("licenseKey").item(0);
      String licenseKey = licenseKeyEl.getAttribute("key");
      if (licenseKey == null) {
        throw new IllegalArgumentException("license key not found");
      }
      // The first session element whose id attribute equals the decimal form of sessionId wins;
      // for sessionId 3, id="3" matches but id="03" does not.
      NodeList sessions = rootElement.getElementsByTagName("session");
      Element sessionEl = null;
      for (int i = 0; i < sessions.getLength(); i++) {
        Element sessionElement = (Element) sessions.item(i);
        String id = sessionElement.getAttribute("id");
        if (String.valueOf(sessionId).equals(id)) {
          sessionEl = sessionElement;
          break;
        }
      }
      if (sessionEl == null) {
        throw new IllegalArgumentException("session " + sessionId + " not found");
      }
      // Boolean.parseBoolean gives true only for the text true in any letter case, so any other
      // value leaves triggers off at startup.
      boolean enableTriggersOnStartup = Boolean.parseBoolean(sessionEl.getAttribute("enableTriggersOnStartup"));

      // The full root element, not only the chosen session, is written out unindented as the
      // config text carried in LoadInfo.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "no");
      StreamResult streamResult = new StreamResult(new StringWriter());
      DOMSource domSource = new DOMSource(rootElement);
      transformer.transform(domSource, streamResult);
      String configXml = streamResult.getWriter().toString();

      LoadInfo loadInfo = new LoadInfo(true);
      loadInfo.setConfigXml(configXml);
      loadInfo.setSessionId(sessionId);
      loadInfo.setEnableTriggersOnStartup(enableTriggersOnStartup);
      loadInfo.setLicenseKey(licenseKey, false);
      // The returned handler ignores its argument and hands back the same LoadInfo instance on
      // every call.
      return arg -> loadInfo;
    } catch (Exception e) {
      // Every failure, including the IllegalArgumentExceptions thrown above, leaves wrapped as the
      // cause of a new IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }
  }
}
