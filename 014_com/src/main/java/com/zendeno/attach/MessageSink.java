/*
 * Callback that receives single string values one at a time.
 */
package com.zendeno.attach;

public interface MessageSink {
    public void accept(String val);
}
