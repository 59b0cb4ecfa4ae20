package com.welneria.framework.license;

import com.welneria.framework.io.IoUtil;
import com.welneria.framework.util.ProductInfo;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.install4j.runtime.installer.helper.content.HttpConnection;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

public abstract class AutoEvalPanel extends JPanel implements ActionListener
{
    public static final String autoEvalAllowKey = "ejt.autoEvalAllow";
    public static final String autoEvalShowKey = "ejt.autoEvalShow";
    public static final String autoEvalFailKey = "ejt.autoEvalFail";
    public static final String repeatEvalKey = "ejt.repeatEval";

    /**
     * Builder interface which is used to fill the {@link java.util.Map httpRequestParams Map} of the request sent by
     * {@link AutoEvalPanel#downloadKey(String, RequestParamsBuilder, int) downloadKey}.
     */
    public interface RequestParamsBuilder
    {
        void buildAutoEvalRequestParams(Map<String, String> httpRequestParams);
    }

    /**
     * Sent as the first form parameter of every auto-eval request.
     */
    private static final String activationKey = "ACTIVATION_KEY_PLACEHOLDER";
    private static final String evalPrefKey = "eval";

    /**
     * No instances; only the static helpers are used.
     */
    private AutoEvalPanel()
    {
        super();
    }

    /**
     * Decides whether eval should be allowed or not. If the system property {@link #repeatEvalKey} is set,
     * false will be returned. Otherwise true will be returned if {@link #autoEvalShowKey} or
     * {@link #autoEvalAllowKey} is set, and the given default value in any other case.
     *
     * @return true if eval is allowed, false otherwise.
     */

    public static boolean isEvalAllowed(boolean defValue)
    {
        // Checked first, so a set repeat-eval property overrides both the show and allow
        // properties.
        if (Boolean.getBoolean(repeatEvalKey))
            return false;

        if (Boolean.getBoolean(autoEvalShowKey))
            return true;

        if (Boolean.getBoolean(autoEvalAllowKey))
            return true;

        return defValue;
    }

    /**
     * Gets whether eval is needed or not. If the system property {@link #autoEvalAllowKey} is
     * set true will be returned. Otherwise false will be returned if the product's preferences node contains
     * an "eval" flag which is set true and true will be returned in any other case.
     *
     * @return true if eval is needed, false otherwise.
     */
    public static boolean needsEval(String productCode, int majorVersion)
    {
        // The flag lives in the user preferences, so it is shared by all installs of the same
        // product code and major version.
        Preferences prefs = prefsNode(productCode, majorVersion);

        // The allow property forces an eval even after markEvaluated has stored the flag.
        return Boolean.getBoolean(autoEvalAllowKey) || !(prefs.getBoolean(evalPrefKey, false));
    }

    /**
     * Marks in the product's preferences node that eval was done by setting the "eval" flag.
     */
    public static void markEvaluated(String productCode, int majorVersion)
    {
        Preferences prefs = prefsNode(productCode, majorVersion);
        prefs.putBoolean(evalPrefKey, true);
    }

    private static Preferences prefsNode(String productCode, int majorVersion)
    {
        // Example: product code "abc" with major version 3 gives the node "/com/abc/v3".
        StringBuilder key = new StringBuilder();
        key.append("/com/");
        key.append(productCode);
        key.append("/v");
        key.append(majorVersion);
        return Preferences.userRoot().node(key.toString());
    }

    /**
     * Posts a request for an auto eval key of the given product.
     *
     * @return the response body, or null if the request was canceled or did not succeed
     * @throws IOException
     */
    public static String downloadKey(String productCode, RequestParamsBuilder httpRequestBuilder, int connectTimeout)
            throws IOException
    {
        // The try-with-resources closes the downloader on every path, including the early null
        // returns.
        try (Downloader downloader = new Downloader(connectTimeout, null))
        {
            String url = buildUrl(productCode);
            try
            {
                downloader.connect(url, (HttpConnection connection) -> {
                    // The body is built inside the callback, so the params builder runs on each
                    // connect attempt.
                    byte[] httpContent = buildQuery(httpRequestBuilder).getBytes(StandardCharsets.ISO_8859_1);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("User-Agent", userAgent());
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    // The body length is passed before the stream is opened so the request goes
                    // out with a known size.
                    connection.setDoOutput(httpContent.length);

                    try (OutputStream outputStream = connection.getOutputStream())
                    {
                        outputStream.write(httpContent);
                    }
                });
            } catch (UserCanceledException e)
            {
                // A cancel by the user is not an error: it is reported as null, like a non-200
                // response.
                return null;
            }
            HttpConnection conn = downloader.getConnection();
            // Any status other than 200, redirects included, yields null rather than an exception.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                StringWriter jsonKey = new StringWriter();
                // The body is decoded as ISO-8859-1, the same charset used to encode the request.
                try (InputStreamReader inputStream = new InputStreamReader(conn.getInputStream(),
                        StandardCharsets.ISO_8859_1))
                {
                    IoUtil.copy(inputStream, jsonKey);
                }

                return jsonKey.toString();
            }
        }
        return null;
    }

    private static String buildQuery(RequestParamsBuilder httpRequestBuilder)
    {
        // A LinkedHashMap keeps insertion order, so activationKey stays first even if the builder
        // replaces its value.
        Map<String, String> params = new LinkedHashMap<>();
        //put activation key at the beginning of the request parameters
        params.put("activationKey", activationKey);
        httpRequestBuilder.buildAutoEvalRequestParams(params);

        StringBuilder queryBuilder = new StringBuilder();
        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        for (Map.Entry<String, String> entry : entrySet)
        {
            // The first pair has no leading '&'; e.g. a=1, b=x y becomes
            // "activationKey=...&a=1&b=x+y".
            if (queryBuilder.length() > 0)
            {
                queryBuilder.append("&");
            }
            // Only values are URL-encoded; keys must already be valid form names.
            queryBuilder.append(entry.getKey());
            queryBuilder.append("=");
            queryBuilder.append(URLEncoder.encode(entry.getValue(), StandardCharsets.ISO_8859_1));
        }

        //adding additional parameters from the system property
        String autoEvalParameters = System.getProperty("ejt.autoEvalParameters");
        // The query always holds activationKey, so the leading '&' never produces an empty first
        // pair.
        if (autoEvalParameters != null)
        {
            //appended as is, so they have to be encoded already
            queryBuilder.append('&');
            queryBuilder.append(autoEvalParameters);
        }
        return queryBuilder.toString();
    }

    private static String userAgent()
    {
        StringBuilder userAgent = new StringBuilder();
        userAgent.append("vendor ");
        userAgent.append(ProductInfo.getVersion());
        userAgent.append(" ");
        // Example result: "vendor 1.2 64", or "vendor 1.2 na" when the JVM does not report its
        // data model.
        String architecture = System.getProperty("sun.arch.data.model");
        if (null == architecture)
        {
            architecture = "na";
        }
        userAgent.append(architecture);
        return userAgent.toString();
    }

    private static String buildUrl(String productCode)
    {
        StringBuilder url = new StringBuilder();
        // The local server is used only when the ejt.webLocal property is true; the path that
        // follows is the same for both hosts.
        if (Boolean.getBoolean("ejt.webLocal"))
        {
            url.append("http://localhost:8080/");
        } else
        {
            url.append("https://www.vendor.example/");
        }
        url.append("download/");
        url.append(productCode);
        url.append("/trial/autoKey");
        return url.toString();
    }
}
