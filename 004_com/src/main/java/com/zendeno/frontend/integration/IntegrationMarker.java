/*
 * Declares an empty class with no members or behavior.
 */
package com.zendeno.frontend.integration;

public class IntegrationMarker {
}
