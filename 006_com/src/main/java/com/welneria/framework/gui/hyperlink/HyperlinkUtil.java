/*
 * Declares a package-private class with no members.
 */
package com.welneria.framework.gui.hyperlink;

class HyperlinkUtil {
}
