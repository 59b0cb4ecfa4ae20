/*
 * Contract for a source of completion data: items at a caret position, all items of a script, a
 * replacement string for a line and caret, name resolving and formatting, refresh, and saving
 * items to a file. Every method except resolveName and formatName may throw.
 */
package com.welneria.editor.completion;

import com.welneria.scripting.ScriptSource;

import java.io.File;
import java.util.List;

public interface CompletionProvider
{
    List getItems(ScriptSource script, int caret) throws Exception;

    List getAllItems(ScriptSource script) throws Exception;

    String getReplacement(ScriptSource script, int line, int caret) throws Exception;

    String resolveName(String imports);

    String formatName(String value);

    void refresh() throws Exception;

    void saveItems(List items, File file) throws Exception;
}
