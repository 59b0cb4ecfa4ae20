/*
 * Like Consumer, except that accept may throw IOException.
 */
package com.zendeno.core.heap2;

import java.io.IOException;

public interface IoConsumer<T> {
  void accept(T object) throws IOException;
}
