/*
 * A LongValue that adds nothing, so it inherits reading, writing and skipping unchanged.
 */
package com.zendeno.core.model;

public class SimpleLongValue extends LongValue {

}
