package com.zendeno.agent.probe.jdbc.impl;

/**
 * The statement side of the JDBC probe, handed to the connection probe that records the calls on
 * the connections it tracks.
 */
public interface JdbcProbeImpl {
}
