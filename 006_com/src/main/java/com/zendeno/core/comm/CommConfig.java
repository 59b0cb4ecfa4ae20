/*
 * Configuration choice passed through CommunicationFactory.open to every reader constructor.
 */
package com.zendeno.core.comm;

public enum CommConfig {
  NONE, DIRECTORY, TAR, TGZ;
}
