/*
 * Maps a chosen file to the one to use, with null meaning none; FileLocatePage passes a null
 * console from the GUI.
 */
package com.zendeno.frontend.integration.console;

import com.install4j.api.screens.Console;

import java.io.File;

public interface ScriptResolver {
    File resolve(File file, Console con);
}
