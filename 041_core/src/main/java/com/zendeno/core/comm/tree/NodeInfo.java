package com.zendeno.core.comm.tree;

/**
 * Marks a node of the call tree that stands for something other than a method, such as a group
 * of annotated calls (JDBC, JMS, JNDI, URL). No member is called through this type.
 */
public interface NodeInfo {
}
