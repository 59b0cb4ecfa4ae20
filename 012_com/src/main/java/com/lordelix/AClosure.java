/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lordelix;

class AClosure {}
