/*
 * Empty package-private class with no members.
 */
package com.zendeno.frontend.i.a.table;

class Placeholder {
}
