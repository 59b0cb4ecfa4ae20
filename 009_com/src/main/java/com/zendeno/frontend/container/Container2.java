package com.zendeno.frontend.container;

public interface Container2 {
    String getName();

    String getLabel();

    String getKey();

    /** Returns true for entries that group other containers, such as Kubernetes namespaces */
    boolean isGroup();
}
