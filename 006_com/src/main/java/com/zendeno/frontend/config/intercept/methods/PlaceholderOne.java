/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.zendeno.frontend.config.intercept.methods;

class PlaceholderOne {
}
