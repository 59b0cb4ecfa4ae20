package com.welneria.framework.enums;

/**
 * An enum constant that carries a description, shown as help text next to its label.
 */
public interface DescriptionProvider {
    String getDescription();
}
