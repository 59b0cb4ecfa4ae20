/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.zendeno.frontend.threads.selector;

class ThreadGroupHelper {
}
