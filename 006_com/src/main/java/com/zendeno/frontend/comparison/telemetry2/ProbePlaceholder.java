/*
 * Declares an empty package-private class that has no members.
 */
package com.zendeno.frontend.comparison.telemetry2;

class ProbePlaceholder {
}
