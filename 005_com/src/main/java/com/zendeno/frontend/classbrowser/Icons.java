/*
 * Loads the two 16-pixel icons for the bytecode and source views once, when the class is first
 * used.
 */
package com.zendeno.frontend.classbrowser;

import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

public class Icons
{
    public static final Icon BYTECODE_ICON = DialogUtil.loadIcon("bytecode_16.png");
    public static final Icon SOURCE_ICON = DialogUtil.loadIcon("source_16.png");
}
