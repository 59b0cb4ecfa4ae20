package com.welneria.framework.util;

/**
 * Names of the folders a product keeps its files in, derived from the product name and, for a
 * versioned product, its major version: "zendeno" with version "11.0.2" gives the folder
 * "zendeno11" and the data folder ".zendeno11" in the user's home.
 */
public class ProductInfo {
    private final String name;
    private final String version;
    private final boolean versioned;

    public ProductInfo(String name, String version, boolean versioned) {
        this.name = name;
        this.version = version;
        this.versioned = versioned;
    }

    public String getFolderName() {
        return versioned ? name + getMajorVersion() : name;
    }

    public String getDataFolderName() {
        return "." + getFolderName();
    }

    /**
     * The leading digits of the version; empty when the version does not start with a digit,
     * as in an unreplaced build placeholder.
     */
    private String getMajorVersion() {
        int end = 0;
        while (version != null && end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        return end == 0 ? "" : version.substring(0, end);
    }
}
