/*
 * Builds two help base URLs from a product name and version: a javadoc URL with an optional api
 * segment, and a documentation URL that includes the locale suffix.
 */
package com.welneria.framework.listener;

import com.welneria.framework.localization.LocaleKey;
import java.util.regex.Pattern;

public class HelpUrls {
    private final String javadocUrl;
    private final String docUrl;

    public HelpUrls(String productName, String productVersion, boolean includeApi) {
        String version;
        // Takes the first dot together with the digits around it, so "12.3.1" yields "/v/12.3/"; a
        // version string without a dot uses a single "/".
        var matcher = Pattern.compile("[0-9]*\\.[0-9]*").matcher(productVersion);
        if (matcher.find()) {
            version = "/v/" + matcher.group() + "/";
        } else {
            version = "/";
        }
        String base = "https://www.vendor.example/resources/"
                + productName.toLowerCase()
                + version
                + "help";
        javadocUrl = base + (includeApi ? "/api" : "") + "/javadoc/";
        docUrl = base + LocaleKey.getLocaleSuffix() + "/doc/";
    }

    public String getJavadocUrl() {
        return javadocUrl;
    }

    public String getDocUrl() {
        return docUrl;
    }
}
