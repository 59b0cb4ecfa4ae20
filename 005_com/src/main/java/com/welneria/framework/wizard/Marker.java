/*
 * Declares no members, so implementing it only tags a class.
 */
package com.welneria.framework.wizard;

public interface Marker {
}
