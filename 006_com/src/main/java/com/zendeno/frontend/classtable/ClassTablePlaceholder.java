/*
 * Declares an empty package-private class that has no members.
 */
package com.zendeno.frontend.classtable;

class ClassTablePlaceholder {}
