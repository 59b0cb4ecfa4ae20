package com.zendeno.core.model;

/**
 * The id of an interface that a class implements, one record per interface in a class dump.
 */
public class InterfaceReference extends IdRecord {}
