/*
 * Unchecked exception without a message, thrown when a password prompt is cancelled.
 */
package com.welneria.ssh.tunnel;

public class TunnelException extends RuntimeException { }
