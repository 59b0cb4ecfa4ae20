/*
 * Empty package-private class with no members or behavior.
 */
package com.zendeno.frontend.controlobjects;

class ProbeTableMarker {
}
