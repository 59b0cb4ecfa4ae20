package com.zendeno.core.comm.messages;

/**
 * Marker type that joins the message base and data source contracts.
 */
public abstract interface DataMessage extends MessageBase, DataSource {}
