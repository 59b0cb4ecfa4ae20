/*
 * Holds the two switches that decide whether the gRPC probe records client calls and server calls.
 * Both start as true, can be read from an XML element or a preferences object, and are written
 * back to preferences. GrpcProbe copies them into its own fields when its configuration is set.
 */
package com.zendeno.agent.probe.grpc;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class GrpcProbeConfiguration extends ProbeConfiguration {

  private static final String CLIENT_RECORD_KEY = "recordClient";
  private static final String SERVER_RECORD_KEY = "recordServer";

  private static final boolean DEFAULT_RECORD_CLIENT = true;
  private static final boolean DEFAULT_RECORD_SERVER = true;

  private boolean recordClient = DEFAULT_RECORD_CLIENT;
  private boolean recordServer = DEFAULT_RECORD_SERVER;

  public boolean getRecordClient() {
    return recordClient;
  }

  public void setRecordClient(boolean record) {
    this.recordClient = record;
  }

  public boolean getRecordServer() {
    return recordServer;
  }

  public void setRecordServer(boolean record) {
    this.recordServer = record;
  }

  @Override
  public void readXml(XMLElement xml) throws IOException {
    super.readXml(xml);
    // The current value is passed as the fallback, so the flag keeps its value when the XML has no
    // such attribute.
    recordClient = xml.getBooleanAttribute(CLIENT_RECORD_KEY, recordClient);
    recordServer = xml.getBooleanAttribute(SERVER_RECORD_KEY, recordServer);
  }

  @Override
  public void readPreferences(Object prefs) {
    // The current value is passed as the fallback here too.
    recordClient = readBoolean(prefs, CLIENT_RECORD_KEY, recordClient);
    recordServer = readBoolean(prefs, SERVER_RECORD_KEY, recordServer);
  }

  @Override
  public void writePreferences(Object prefs) {
    writeBoolean(prefs, CLIENT_RECORD_KEY, recordClient, DEFAULT_RECORD_CLIENT);
    writeBoolean(prefs, SERVER_RECORD_KEY, recordServer, DEFAULT_RECORD_SERVER);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;

    GrpcProbeConfiguration that = (GrpcProbeConfiguration) obj;

    // Only the exact class and the two recording flags take part in equality.
    if (recordClient != that.recordClient) return false;
    if (recordServer != that.recordServer) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Client and server flags map to 0 or 1, so both true gives 31 * 1 + 1 = 32 and both false
    // gives 0.
    int result = (recordClient ? 1 : 0);
    result = 31 * result + (recordServer ? 1 : 0);
    return result;
  }
}
