/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.zendeno.frontend.customprobe.wizard;

class ScriptPlaceholder {
}
