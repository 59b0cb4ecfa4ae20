/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.zendeno.frontend.locking;

class MonitorEventsSpacer {
}
