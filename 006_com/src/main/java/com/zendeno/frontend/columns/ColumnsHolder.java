/*
 * Empty package-private class with no members or behaviour.
 */
package com.zendeno.frontend.columns;

class ColumnsHolder {
}
