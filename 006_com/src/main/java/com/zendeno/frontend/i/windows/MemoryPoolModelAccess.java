/*
 * Declares an empty package-private class with no members.
 */
package com.zendeno.frontend.i.windows;

class MemoryPoolModelAccess
{
}
