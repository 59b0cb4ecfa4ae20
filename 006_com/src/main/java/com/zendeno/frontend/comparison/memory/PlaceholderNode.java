/*
 * Empty package-private class that declares no fields or methods.
 */
package com.zendeno.frontend.comparison.memory;

class PlaceholderNode {}
