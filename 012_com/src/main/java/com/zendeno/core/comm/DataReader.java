package com.zendeno.core.comm;

/**
 * The input that protocol data and stored snapshot data are read from: the plain data reads plus
 * the object ids in the connection's id size.
 */
public interface DataReader extends IdDataInput {
}
