/*
 * Defines an exception type that carries no message or cause.
 */
package com.zendeno.integrations.ide

class TransportException: Exception()
