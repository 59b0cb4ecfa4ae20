/*
 * Extracts ranges of URL path segments, optionally with numeric ids masked, and parses query
 * strings into ordered maps from each name to all its values.
 */
package com.zendeno.api.agent;

import com.zendeno.agent.util.NumericIdMasker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpUtil {

    public static String getPathSegments(String path, int fromSegmentPos, int upToSegmentPos, boolean ignoreNumericIds) {
        // A null or empty path is returned as is; otherwise NumericIdMasker writes the chosen
        // segments into the builder.
        if (path == null || path.length() == 0) return path;

        StringBuilder sb = new StringBuilder();

        NumericIdMasker.appendMaskedPath(sb, path, fromSegmentPos, upToSegmentPos, ignoreNumericIds, NumericIdMasker.NUMERIC_ID_PLACEHOLDER, false);

        return sb.toString();
    }

    public static String getParameter(String name, String parameters) {
        // Parses the whole string on every call and returns the first value for the name, or null
        // if the name never appears.
        Map<String, List<String>> paramMap = getParameters(parameters);
        List<String> s = paramMap.get(name);
        if (s == null || s.isEmpty()) return null;
        return s.get(0);
    }

    public static Map<String, List<String>> getParameters(String parameters) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        // parameters must be non-null. Example: "a=1&a=2&b" gives a=[1,2] and b=[""], and an empty
        // string gives one entry with an empty name and an empty value. A part with no '=' or with
        // a leading '=' keeps the whole part, undecoded, as its name.
        String[] params = parameters.split("&");
        for (String param : params) {
            int equalIndex = param.indexOf("=");
            try {
                List<String> paramValues = getValues(equalIndex > 0 ? URLDecoder.decode(param.substring(0, equalIndex), "UTF-8") : param, map);
                paramValues.add(equalIndex > 0 && param.length() > equalIndex + 1 ? URLDecoder.decode(param.substring(equalIndex + 1), "UTF-8") : "");
            }
            catch (UnsupportedEncodingException e) {
                // ignore
            }
        }
        return map;
    }

    private static List<String> getValues(String name, Map<String, List<String>> map) {
        List<String> v = map.get(name);
        if (v == null) {
            v = new ArrayList<String>();
            map.put(name, v);
        }
        return v;
    }
}
