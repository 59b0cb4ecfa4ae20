/*
 * Empty package-private class with no fields or methods.
 */
package com.zendeno.core.comm.c.request;

class NullMessage {
}
