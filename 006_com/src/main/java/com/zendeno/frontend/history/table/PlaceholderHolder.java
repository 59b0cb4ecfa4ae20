/*
 * Empty package-private class with no members or behaviour.
 */
package com.zendeno.frontend.history.table;

class PlaceholderHolder {
}
