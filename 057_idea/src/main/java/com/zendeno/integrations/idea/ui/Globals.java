package com.zendeno.integrations.idea.ui;

/**
 * Shared switch of the dialog classes of this package; it stays off, so that their loops run to the end.
 */
class Globals {
    static boolean flag;
}
