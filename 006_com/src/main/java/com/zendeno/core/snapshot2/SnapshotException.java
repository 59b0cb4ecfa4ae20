/*
 * Snapshot failure type in snapshot2 that forwards its three constructors unchanged to the
 * like-named snapshot superclass.
 */
package com.zendeno.core.snapshot2;

public class SnapshotException extends com.zendeno.core.snapshot.SnapshotException {
  public SnapshotException(String message) {
    super(message);
  }

  public SnapshotException(String message, Throwable cause) {
    super(message, cause);
  }

  public SnapshotException(Throwable cause) {
    super(cause);
  }
}
