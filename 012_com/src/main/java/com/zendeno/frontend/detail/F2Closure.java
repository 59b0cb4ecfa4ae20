/*
 * Declares an empty package-private class with no members.
 */
package com.zendeno.frontend.detail;

class F2Closure {
}
