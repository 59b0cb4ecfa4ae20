/*
 * Declares an empty package-private class with no members.
 */
package com.welneria.framework.platform;

class Sentinel {}
