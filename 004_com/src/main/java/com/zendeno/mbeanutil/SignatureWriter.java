/*
 * Callbacks through which describeOperation adds text around signature names and parts.
 */
package com.zendeno.mbeanutil;

public interface SignatureWriter {
    void appendStart(StringBuilder sb);

    void appendEnd(StringBuilder sb);

    void appendReturnSeparator(StringBuilder sb);

    void appendName(StringBuilder sb, String name);
}
