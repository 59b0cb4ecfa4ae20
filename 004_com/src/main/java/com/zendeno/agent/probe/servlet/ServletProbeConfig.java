/*
 * Holds the servlet probe's split flag, split resolution and fullQuery flag. It reads them from
 * XML attributes or a settings object and writes them back to settings. The resolution also
 * decides which of the two resolver script keys is enabled and which parameters that script
 * declares: requestResolvers receive a javax HttpServletRequest, and genericResolvers receive an
 * HttpRequest. After a servlet resolver compiles, a Jakarta-rewritten copy of its class file is
 * written beside it.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.triggers.actions.TriggerUtil;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.HttpRequest;
import com.zendeno.api.agent.ScriptContext;

import java.io.File;
import java.io.IOException;

public class ServletProbeConfig extends ProbeConfig {
   private static final String FULL_QUERY_KEY = "fullQuery";
   private static final String SPLIT_KEY = "split";
   private static final String SPLIT_TYPE_KEY = "splitType";
   private static final String REQUEST_RESOLVERS_KEY = "requestResolvers";
   private static final String GENERIC_RESOLVERS_KEY = "genericResolvers";
   private static final SplitResolution DEFAULT_RESOLUTION;
   private static final boolean DEFAULT_SPLIT = true;
   private static final boolean DEFAULT_FULL_QUERY = false;
   private static final String CLASS_SUFFIX = ".class";
   private boolean fullQuery = false;
   private boolean split = true;
   /**
    * Starts null and stays null until readXml, readSettings or the setter supplies a known value;
    * writeSettings and hashCode need it to be set.
    */
   private SplitResolution splitResolution;

   /**
    * SCRIPT_SERVLET maps to requestResolvers; every other value, including PATH and null, maps to
    * genericResolvers.
    */
   public static String getResolverKey(SplitResolution resolution) {
      return resolution == SplitResolution.SCRIPT_SERVLET ? "requestResolvers" : "genericResolvers";
   }

   public boolean getSplitEnabled() {
      return this.split;
   }

   public void setSplitEnabled(boolean split) {
      this.split = split;
   }

   public SplitResolution getSplitResolution() {
      return this.splitResolution;
   }

   public void setSplitResolution(SplitResolution splitResolution) {
      this.splitResolution = splitResolution;
   }

   public boolean getFullQuery() {
      return this.fullQuery;
   }

   public void setFullQuery(boolean fullQuery) {
      this.fullQuery = fullQuery;
   }

   /**
    * Under PATH this still reads the genericResolvers scripts, even though isScriptEnabled reports
    * that key as disabled.
    */
   public String[] getResolvers() {
      return this.getScripts(getResolverKey(this.splitResolution));
   }

   @Override
   public void readXml(XMLElement element) throws IOException {
      super.readXml(element);
      // The older attribute names are read first so that the newer ones take precedence.
      this.split = element.getBooleanAttribute("urlSplitting", this.split);
      this.split = element.getBooleanAttribute("split", this.split);
      // splitType takes precedence over the older splittingResolution. A missing or unmatched
      // value keeps the current resolution; for example, "2" selects SCRIPT_SERVLET through its
      // alias.
      this.splitResolution = SplitResolution.fromKey(element.getStringAttribute("splitType", element.getStringAttribute("splittingResolution", "")), this.splitResolution);
      this.fullQuery = element.getBooleanAttribute("fullQuery", this.fullQuery);
   }

   @Override
   public void readSettings(Object settings) {
      // Uses the same precedence as readXml: split overrides urlSplitting, and splitType overrides
      // splittingResolution.
      this.split = this.readBoolean(settings, "urlSplitting", this.split);
      this.split = this.readBoolean(settings, "split", this.split);
      this.splitResolution = SplitResolution.fromKey(this.readString(settings, "splitType", this.readString(settings, "splittingResolution", "")), this.splitResolution);
      this.fullQuery = this.readBoolean(settings, "fullQuery", this.fullQuery);
   }

   @Override
   public void writeSettings(Object settings) {
      // Each value is written together with its default: true for split, PATH's key for splitType
      // and false for fullQuery.
      this.writeBoolean(settings, "split", this.split, true);
      this.writeString(settings, "splitType", this.splitResolution.getKey(), DEFAULT_RESOLUTION.getKey());
      this.writeBoolean(settings, "fullQuery", this.fullQuery, false);
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         ServletProbeConfig config = (ServletProbeConfig)other;
         if (this.split != config.split) {
            return false;
         } else if (this.splitResolution != config.splitResolution) {
            return false;
         } else {
            return this.fullQuery == config.fullQuery;
         }
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      int result = 31 * this.splitResolution.hashCode() + (this.split ? 1 : 0);
      result = 31 * result + (this.fullQuery ? 1 : 0);
      return result;
   }

   @Override
   public String[] getScriptKeys() {
      return new String[]{"requestResolvers", "genericResolvers"};
   }

   @Override
   public String[] getScriptParameterTypes(String key) {
      // Only requestResolvers gets the javax servlet request type; every other key, not only
      // genericResolvers, gets HttpRequest.
      return "requestResolvers".equals(key) ? new String[]{ScriptContext.class.getName(), "javax.servlet.http.HttpServletRequest"} : new String[]{ScriptContext.class.getName(), HttpRequest.class.getName()};
   }

   @Override
   public String[] getScriptParameterNames(String key) {
      return "requestResolvers".equals(key) ? new String[]{"scriptContext", "servletRequest"} : new String[]{"scriptContext", "httpRequest"};
   }

   @Override
   public Class getScriptReturnType(String key) {
      return String.class;
   }

   @Override
   public Class getScriptInterface(String key) {
      return RequestResolverScript.class;
   }

   @Override
   public boolean isScriptEnabled(String key) {
      if ("requestResolvers".equals(key)) {
         return this.splitResolution == SplitResolution.SCRIPT_SERVLET;
      } else if ("genericResolvers".equals(key)) {
         return this.splitResolution == SplitResolution.SCRIPT_GENERIC;
      } else {
         return super.isScriptEnabled(key);
      }
   }

   @Override
   public void afterScriptCompiled(String key, String className, File directory) throws IOException {
      // Servlet resolver classes also get a copy rewritten for the Jakarta servlet API.
      if ("requestResolvers".equals(key) && this.splitResolution == SplitResolution.SCRIPT_SERVLET) {
         // For a className such as Foo, this reads Foo.class and writes the rewritten bytes to
         // Foo_Jakarta.class in the same directory. If the class file is absent, nothing is
         // written.
         File classFile = new File(directory, className + ".class");
         if (classFile.isFile()) {
            byte[] rewritten = JakartaClassRewriter.rewriteClassBytes(TriggerUtil.readFile(classFile));
            TriggerUtil.writeFile(new File(directory, className + "_Jakarta" + ".class"), rewritten);
         }

      }
   }

   static {
      // Used only as the default passed by writeSettings; the splitResolution field does not start
      // from it.
      DEFAULT_RESOLUTION = SplitResolution.PATH;
   }
}
