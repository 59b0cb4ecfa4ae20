/*
 * Exception type that carries no message or cause of its own.
 */
package com.zendeno.integrations.dispatch

class SerializerException : Exception()
