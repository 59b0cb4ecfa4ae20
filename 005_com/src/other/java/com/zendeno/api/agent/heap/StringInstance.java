/*
 * An instance whose text is exposed as a possibly null string.
 */
package com.zendeno.api.agent.heap;

import org.jetbrains.annotations.Nullable;

public interface StringInstance extends Instance {
    @Nullable
    String value();
}
