/*
 * Decides whether the automatic evaluation option may be offered, and sends the HTTP request that
 * obtains an evaluation key. System properties can force or suppress the option. A per-user
 * Preferences flag, keyed by product and major version, records that an evaluation already
 * happened, so isEvalAllowed refuses a second one unless the allow property is set. fetchAutoKey
 * posts a form-encoded body built from an activation entry, the caller's ParameterProvider and an
 * optional raw parameter string, and returns the response body or null. The class is used through
 * its static members.
 */
package com.welneria.framework.license;

import com.welneria.framework.io.StreamUtils;
import com.welneria.framework.util.SystemInfo;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

/**
 * Fetches automatic evaluation keys
 */
public abstract class EvalKeyFetcher extends JPanel implements ActionListener {

    public static final String AUTO_EVAL_ALLOW_PROP= "ejt.autoEvalAllow";

    public static final String AUTO_EVAL_SHOW_PROP= "ejt.autoEvalShow";
    
    public static final String AUTO_EVAL_FAIL_PROP= "ejt.autoEvalFail";
    
    public static final String AUTO_EVAL_PARAMETERS_PROP= "ejt.autoEvalParameters";
    
    public static final String REPEAT_EVAL_PROP= "ejt.repeatEval";
    
    private static final String EVAL_PREF_KEY= "eval";
    private EvalKeyFetcher() {
    }
    
    /**
     * Callback that adds request parameters to the map before it is serialised; its entries come
     * after activationKey, in the order they were put.
     */
    public interface ParameterProvider {
        public void addParameters(Map<String, String> map);
    }

    /**
     * repeatEval wins over everything and hides the option. Otherwise either the show or the allow
     * property forces it on, and defaultValue decides only when none is set. Boolean.getBoolean is
     * true only for the value "true", ignoring case.
     */
    public static boolean shouldShowEval(boolean defaultValue) {
        if (Boolean.getBoolean(EvalKeyFetcher.REPEAT_EVAL_PROP)) {
            return false;
        } else if (Boolean.getBoolean(AUTO_EVAL_SHOW_PROP) || Boolean.getBoolean(AUTO_EVAL_ALLOW_PROP)) {
            return true;
        } else {
            return defaultValue;
        }
    }
    
    /**
     * True when the allow property is set, or when no eval flag is stored for this product and
     * version. A missing flag reads as false, so a first evaluation is allowed.
     */
    public static boolean isEvalAllowed(String product, int majorVersion) {
        Preferences node= prefsNode(product, majorVersion);
        return Boolean.getBoolean(AUTO_EVAL_ALLOW_PROP) || !node.getBoolean(EVAL_PREF_KEY, false);
    }
    
    public static void markEvaluated(String product, int majorVersion) {
        Preferences node= prefsNode(product, majorVersion);
        // Written only after a key was fetched, so later calls to isEvalAllowed return false for
        // this product and version.
        node.putBoolean(EVAL_PREF_KEY, true);
    }

    private static Preferences prefsNode(String product, int majorVersion) {
        // Example: product "abc" with major version 12 gives the user node /com/abc/v12.
        return Preferences.userRoot().node("/com/" + product + "/v" + majorVersion);
    }

    private static final String ACTIVATION_KEY= "YOUR_ACTIVATION_KEY";
    
    /**
     * Returns null when the user cancels the connection or the server answers with anything but
     * HTTP 200; other I/O failures propagate as IOException.
     */
    public static String fetchAutoKey(String product, ParameterProvider parameterProvider, int timeout) throws IOException {
        Downloader downloader= new Downloader(timeout, null);
        downloader.setAskForProxy(true);
        downloader.setShowProxyOnErrorCode(true);
        try {
            // The callback turns the connection into a POST and writes the whole body before the
            // response is read. The body is built inside the callback, so addParameters runs when
            // the connection is opened. Content-Length is set from the body's character count.
            downloader.connect(buildUrl(product), (conn) -> {
                String params= buildRequestBody(parameterProvider);
                HttpURLConnection httpCon= (HttpURLConnection) conn;
                httpCon.setRequestMethod("POST");
                httpCon.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
                httpCon.setRequestProperty( "User-Agent", userAgent());
                httpCon.setRequestProperty("Cache-Control", "no-cache");
                httpCon.setRequestProperty( "Content-Length", String.valueOf(params.length()));
                httpCon.setDoInput(true);
                httpCon.setDoOutput(true);
                PrintStream ps= new PrintStream(httpCon.getOutputStream());
                ps.print(params);
                ps.close();
            });
        } catch (UserCanceledException ex) {
            return null;
        }
        HttpURLConnection con= (HttpURLConnection) downloader.getConnection();
        if (con.getResponseCode() != 200) {
            return null;
        }
        // Read with the platform default charset, since the reader is created without one; the
        // whole body is returned, possibly empty.
        InputStream is= con.getInputStream();
        InputStreamReader isr= new InputStreamReader(is);
        StringWriter buf= new StringWriter();
        StreamUtils.copy(isr, buf);
        return buf.toString();
    }
    
    private static String buildRequestBody(ParameterProvider parameterProvider) {
        // LinkedHashMap keeps insertion order, so activationKey is always the first pair.
        Map<String, String> values= new LinkedHashMap<>();
        values.put("activationKey", ACTIVATION_KEY);
        parameterProvider.addParameters(values);
        StringBuilder parameters= new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (parameters.length() > 0) {
                parameters.append("&");
            }
            parameters.append(e.getKey());
            parameters.append("=");
            try {
                // Only values are URL-encoded, as ISO-8859-1; keys are appended as given. Example:
                // the value "a b" becomes "a+b".
                parameters.append(URLEncoder.encode(e.getValue(), "ISO-8859-1"));
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
        // Appended unencoded after an ampersand. Example: with series=12 from the provider and the
        // property set to x=1, the body ends in "&series=12&x=1".
        String additionalParameters= System.getProperty(AUTO_EVAL_PARAMETERS_PROP);
        if (additionalParameters != null) {
            parameters.append('&');
            parameters.append(additionalParameters);
        }
        return parameters.toString();
    }
    
    /**
     * Produces for example "vendor <system description> 64", with "na" when the JVM does not
     * report its data model.
     */
    private static String userAgent() {
        StringBuilder buf= new StringBuilder();
        buf.append("vendor ");
        buf.append(SystemInfo.getDescription());
        buf.append(" ");
        String bitness= System.getProperty("sun.arch.data.model");
        buf.append(bitness != null ? bitness : "na");
        return buf.toString();
    }

    private static String buildUrl(String product) {
        StringBuilder buf= new StringBuilder();
        // ejt.webLocal sends the request to a server on localhost port 8080 instead; the path
        // download/<product>/trial/autoKey is the same for both hosts.
        if (Boolean.getBoolean("ejt.webLocal")) {
            buf.append("http://localhost:8080/");
        } else {
            buf.append("https://www.vendor.example/");
        }
        buf.append("download/");
        buf.append(product);
        buf.append("/trial/autoKey");
        return buf.toString();
    }
}
