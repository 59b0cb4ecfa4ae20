/*
 * Static helpers that fetch an evaluation key automatically from a web server. System properties
 * and a per-product user preference decide whether the request may run. requestAutoEvalKey then
 * posts a form-encoded body, built from a placeholder activation key plus caller-supplied
 * parameters, and returns the response text. The class is abstract with a private constructor and
 * is used through its static members.
 */
package com.welneria.framework.license;

import com.welneria.framework.listener.ProductInfo;
import com.welneria.framework.archive.StreamUtils;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.install4j.runtime.installer.helper.content.HttpConnection;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

public abstract class AutoEvalPanel extends JPanel implements ActionListener {
   public static final String PROP_AUTO_EVAL_ALLOW = "ejt.autoEvalAllow";
   public static final String PROP_AUTO_EVAL_SHOW = "ejt.autoEvalShow";
   public static final String PROP_AUTO_EVAL_FAIL = "ejt.autoEvalFail";
   public static final String PROP_REPEAT_EVAL = "ejt.repeatEval";
   private static final String ACTIVATION_KEY = "<activation-key>";
   private static final String EVAL_PREF_KEY = "eval";

   private AutoEvalPanel() {
   }

   /**
    * ejt.repeatEval turns the automatic request off outright. Otherwise either the show or the
    * allow property forces it, and without them it runs only when firstTime is true.
    */
   public static boolean shouldAutoEval(boolean firstTime) {
      if (Boolean.getBoolean("ejt.repeatEval")) {
         return false;
      } else {
         return Boolean.getBoolean("ejt.autoEvalShow") || Boolean.getBoolean("ejt.autoEvalAllow") || firstTime;
      }
   }

   public static boolean isEvalAllowed(String prefix, int majorVersion) {
      Preferences prefs = getEvalPreferences(prefix, majorVersion);
      // The allow property overrides the stored flag, so a key can be requested again even after
      // markEvaluated.
      return Boolean.getBoolean("ejt.autoEvalAllow") || !prefs.getBoolean("eval", false);
   }

   public static void markEvaluated(String prefix, int majorVersion) {
      Preferences prefs = getEvalPreferences(prefix, majorVersion);
      prefs.putBoolean("eval", true);
   }

   private static Preferences getEvalPreferences(String prefix, int majorVersion) {
      // Uses one node per prefix and major version; e.g. prefix "abc" with version 3 uses
      // "/com/abc/v3", so a new major version starts without the flag.
      return Preferences.userRoot().node("/com/" + prefix + "/v" + majorVersion);
   }

   public static String requestAutoEvalKey(String downloadProductCode, AutoEvalPanel.ParamsBuilder paramsBuilder, int timeout) throws IOException {
      try (Downloader downloader = new Downloader(timeout, null)) {
         downloader.connect(buildRequestUrl(downloadProductCode), connection -> {
            // The body is encoded as ISO-8859-1 and sent as a POST with form content type, the
            // user agent and a no-cache header.
            byte[] params = buildRequestBody(paramsBuilder).getBytes(StandardCharsets.ISO_8859_1);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("User-Agent", buildUserAgent());
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setDoOutput(params.length);

            try (OutputStream outputStream = connection.getOutputStream()) {
               outputStream.write(params);
            }
         });
         HttpConnection connection = downloader.getConnection();
         // Any status other than 200 yields null rather than an exception, while I/O failures
         // still propagate to the caller.
         if (connection.getResponseCode() != 200) {
            return null;
         } else {
            StringWriter writer = new StringWriter();

            // The response is read as ISO-8859-1, matching the request encoding.
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1)) {
               StreamUtils.copy(reader, writer);
               return writer.toString();
            }
         }
      } catch (UserCanceledException e) {
         // A cancel by the user also gives null.
         return null;
      }
   }

   private static String buildRequestBody(AutoEvalPanel.ParamsBuilder paramsBuilder) {
      // LinkedHashMap keeps insertion order, so activationKey comes first. If the builder puts the
      // same key, the value is replaced but keeps its position.
      Map<String, String> params = new LinkedHashMap<>();
      params.put("activationKey", "<activation-key>");
      paramsBuilder.buildAutoEvalRequestParams(params);
      StringBuilder body = new StringBuilder();

      for (Map.Entry<String, String> entry : params.entrySet()) {
         if (body.length() > 0) {
            body.append("&");
         }

         body.append(entry.getKey());
         body.append("=");
         // Only values are URL-encoded; e.g. a value "a b" becomes "a+b", and the placeholder
         // becomes "%3Cactivation-key%3E".
         body.append(URLEncoder.encode(entry.getValue(), StandardCharsets.ISO_8859_1));
      }

      // Extra parameters from ejt.autoEvalParameters are appended as given, without encoding, so
      // they must already be in form format.
      String additionalParams = System.getProperty("ejt.autoEvalParameters");
      if (additionalParams != null) {
         body.append('&');
         body.append(additionalParams);
      }

      return body.toString();
   }

   private static String buildUserAgent() {
      StringBuilder buf = new StringBuilder();
      buf.append("ejt ");
      buf.append(ProductInfo.getVersion());
      buf.append(" ");
      String vmArch = System.getProperty("sun.arch.data.model");
      buf.append(vmArch != null ? vmArch : "na");
      // Produces e.g. "ejt <version> 64" on a VM reporting a 64-bit data model, or "na" in place
      // of the number when the property is missing.
      return buf.toString();
   }

   private static String buildRequestUrl(String downloadName) {
      StringBuilder builder = new StringBuilder();
      // ejt.webLocal switches to a server on localhost port 8080. The path is the same either way,
      // so code "xyz" gives "download/xyz/trial/autoKey".
      if (Boolean.getBoolean("ejt.webLocal")) {
         builder.append("http://localhost:8080/");
      } else {
         builder.append("https://www.vendor.example/");
      }

      builder.append("download/");
      builder.append(downloadName);
      builder.append("/trial/autoKey");
      return builder.toString();
   }

   /**
    * Lets the caller add or replace form fields before the body is encoded.
    */
   public interface ParamsBuilder {
      void buildAutoEvalRequestParams(Map<String, String> params);
   }
}
