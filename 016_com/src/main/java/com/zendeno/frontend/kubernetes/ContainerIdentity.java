/*
 * Container entry with a name, a styled list label and a key.
 */
package com.zendeno.frontend.kubernetes;

public interface ContainerIdentity {

    String getContainerName();

    String toStyledLabel();

    String toKey();

}
