/*
 * Kinds of request a ModelRequest reports from type(): chat or embedding.
 */
package com.zendeno.api.agent;

public enum ModelRequestType {
    CHAT,
    EMBEDDING,
}
