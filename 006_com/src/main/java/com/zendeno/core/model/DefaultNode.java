/*
 * Adds nothing to EntityRecord and only gives that base a concrete type.
 */
package com.zendeno.core.model;

public class DefaultNode extends EntityRecord {
}
