/*
 * Holds the AI probe's naming choice, reads it from XML or from settings and writes it back, and
 * exposes the naming script only when that choice is SCRIPT. The script key, parameter types and
 * names, return type and class describe to the base configuration a RequestResolverScript that
 * takes a ScriptContext and a ModelRequest and returns a String.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ModelRequest;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;

public class AiProbeConfig extends ProbeConfiguration {

   public static final String SCRIPT_KEY = "hotspotScript";

   private static final String NAME_TYPE_KEY = "hotspotNameType";
   private static final NameType DEFAULT_NAME_TYPE = NameType.MODEL_NAME;

   /**
    * Starts at MODEL_NAME. A missing or unknown label in readXml or readSettings keeps the current
    * value.
    */
   private NameType nameType = DEFAULT_NAME_TYPE;

   public NameType getNameType() {
      return nameType;
   }

   public void setNameType(NameType nameType) {
      this.nameType = nameType;
   }

   /**
    * Returns null for MODEL_NAME, which leaves AiProbe naming each call from the model.
    */
   public RequestResolverScript getScript() {
      if (getNameType() == NameType.SCRIPT) {
         return (RequestResolverScript)getScriptInstance(SCRIPT_KEY);
      } else {
         return null;
      }
   }

   @Override
   public void readXml(XMLElement element) throws IOException {
      super.readXml(element);
      nameType = NameType.fromLabel(element.getStringAttribute(NAME_TYPE_KEY, ""), nameType);
   }

   @Override
   public void readSettings(Object o) {
      nameType = NameType.fromLabel(readAttribute(o, NAME_TYPE_KEY, ""), nameType);
   }

   @Override
   public void writeSettings(Object o) {
      writeAttribute(o, NAME_TYPE_KEY, nameType.getLabel(), DEFAULT_NAME_TYPE.getLabel());
   }

   @Override
   public String[] getScriptKeys() {
      return new String[]{SCRIPT_KEY};
   }

   @Override
   public String[] getScriptParameterTypes(String key) {
      return new String[]{ScriptContext.class.getName(), ModelRequest.class.getName()};
   }

   @Override
   public String[] getScriptParameterNames(String key) {
      return new String[]{"scriptContext", "modelRequest"};
   }

   @Override
   public Class getScriptReturnType(String key) {
      return String.class;
   }

   @Override
   public Class getScriptClass(String key) {
      return RequestResolverScript.class;
   }

   @Override
   public boolean isScriptEnabled(String key) {
      // The script under SCRIPT_KEY counts as enabled only in SCRIPT mode, the same condition
      // getScript uses.
      return nameType == NameType.SCRIPT;
   }

   @Override
   public boolean equals(Object o) {
      // Equality and the hash code depend only on nameType.
      if (o != null && getClass() == o.getClass()) {
         AiProbeConfig that = (AiProbeConfig)o;
         return nameType == that.nameType;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return nameType.hashCode();
   }
}
