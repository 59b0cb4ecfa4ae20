/*
 * Connects to an agent reached by host and port, and turns one session of an XML config file into
 * connection settings. The constructors register the optional listener before the agent is created
 * and connected, so events raised during connect() already reach it. loadSessionConfig resolves
 * the file, parses it with external entities and external DTD loading turned off, reads the
 * license key and the session whose id attribute matches, and returns settings that hand back one
 * prebuilt SessionConfig carrying the whole config serialized back to XML.
 */
package com.zendeno.core.connection;

import com.zendeno.agent.probe.ProbeMetaData;
import com.zendeno.core.config.AgentFactory;
import com.zendeno.core.config.communication.SocketCommunication;
import com.zendeno.core.config.event.ConnectionSettings;
import com.zendeno.core.config.event.SessionListener;
import com.zendeno.core.config.request.SessionConfig;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RemoteConnection extends AgentConnection
{
  public RemoteConnection(String host, int port, int retries, ConnectionSettings connectionSettings, boolean sshEnabled)
    throws IOException
  {
    // Delegates with no listener.
    this(host, port, retries, connectionSettings, sshEnabled, null);
  }

  public RemoteConnection(String host, int port, int retries, ConnectionSettings connectionSettings, boolean sshEnabled, SessionListener listener)
    throws IOException
  {
    // Set first because comEventRaised forwards every event to this listener, including those
    // raised while connect() below waits.
    setListener(listener);
    this.agent = AgentFactory.create(host, port, retries, connectionSettings, this, sshEnabled);
    connect();
  }

  public int getPollInterval()
  {
    // The agent built by the factory for a host and port must be a SocketCommunication, or this
    // cast throws ClassCastException.
    return ((SocketCommunication)this.agent).getPollInterval();
  }

  public ProbeMetaData getProbe(String id)
  {
    return (ProbeMetaData)this.agent.getProbeDescriptors().get(id);
  }

  public static ConnectionSettings loadSessionConfig(int sessionId, File configFile)
  {
    try
    {
      // A null file falls back to the default config path under the user's home directory.
      File resolvedConfig = resolveConfigFile(configFile);
      if (resolvedConfig == null) {
        throw new IllegalArgumentException("zendeno_config.xml not found");
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      Element rootElement = factory.newDocumentBuilder().parse(resolvedConfig).getDocumentElement();
      // Only the first licenseKey element in the document is read.
      Element licenseKey = (Element)rootElement.getElementsByTagName("licenseKey").item(0);
      String keyStr = licenseKey.getAttribute("key");
      if (keyStr == null) {
        throw new IllegalArgumentException("license key not found");
      }
      NodeList sessions = rootElement.getElementsByTagName("session");
      Element session = findSessionElement(sessions, sessionId);
      if (session == null) {
        throw new IllegalArgumentException("session " + sessionId + " not found");
      }
      String enableTriggersInternalStr = getAttributeOrDefault(session, "enableTriggersOnStartup", String.valueOf(true));
      // parseBoolean accepts only "true" in any case, so a value such as "yes" turns triggers off;
      // a missing attribute keeps them on.
      boolean enableTriggersInternal = Boolean.parseBoolean(enableTriggersInternalStr);

      // The whole root element is serialized, not just the selected session, so the agent receives
      // the complete config.
      String configXml = toXmlString(rootElement);
      final SessionConfig sessionConfig = new SessionConfig(true);
      sessionConfig.setConfigXml(configXml);
      sessionConfig.setSessionId(sessionId);
      sessionConfig.setEnableTriggersOnStartup(enableTriggersInternal);
      sessionConfig.setLicense(keyStr, false);

      // The returned settings ignore their argument and yield the same SessionConfig instance on
      // every call.
      return source -> sessionConfig;
    }
    catch (Exception e)
    {
      // Every failure, including the IllegalArgumentExceptions thrown above, reaches the caller
      // wrapped in a new IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }
  }

  private static final String getAttributeOrDefault(Element element, String attribute, String defaultValue)
  {
    // Reads the attribute node so that only a missing attribute falls back to the default; a
    // present attribute's value is returned as it stands.
    Attr attr = element.getAttributeNode(attribute);
    return attr == null ? defaultValue : attr.getValue();
  }

  private static String toXmlString(Element rootElement)
    throws TransformerException
  {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // No indentation is added, so the XML text keeps the layout of the parsed document.
    transformer.setOutputProperty("indent", "no");
    StreamResult result = new StreamResult(new StringWriter());
    DOMSource source = new DOMSource(rootElement);
    transformer.transform(source, result);
    return result.getWriter().toString();
  }

  private static Element findSessionElement(NodeList list, int sessionId)
  {
    String sessionIdStr = String.valueOf(sessionId);
    for (int index = 0; index < list.getLength(); index++)
    {
      Element e = (Element)list.item(index);
      // Ids are compared as strings, so an attribute "07" does not match session 7; the first
      // matching element wins.
      if (sessionIdStr.equals(e.getAttribute("id"))) {
        return e;
      }
    }
    return null;
  }
}
