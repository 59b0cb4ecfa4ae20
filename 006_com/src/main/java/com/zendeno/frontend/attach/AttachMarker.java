/*
 * Empty package-private class with no fields or methods.
 */
package com.zendeno.frontend.attach;

class AttachMarker {}
