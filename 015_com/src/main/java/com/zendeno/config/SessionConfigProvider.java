/*
 * Gives callers the SessionConfig that the implementing object holds.
 */
package com.zendeno.config;

public interface SessionConfigProvider {
  SessionConfig getSessionConf();
}
