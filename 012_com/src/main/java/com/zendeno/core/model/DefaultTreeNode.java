/*
 * An empty subclass of IdRecord that adds no members of its own.
 */
package com.zendeno.core.model;

public class DefaultTreeNode extends IdRecord {}
