/*
 * Defines the IDE executor for profiler runs; the platform reads its id, texts, icons and action
 * ids from these getters. Ids and action ids come from a string table decoded once when the class
 * loads, and the description and start text are looked up through CallCounter.getString. The id,
 * tool window id and action name all return the same table entry, so they stay in step. No help
 * topic is given.
 */
package com.zendeno.integrations.idea.runner;

import com.intellij.execution.Executor;
import com.intellij.openapi.util.IconLoader;
import com.zendeno.integrations.idea.util.CallCounter;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Executor that starts run configurations with the profiler.
 */
class ProfilerExecutor
        extends Executor {

    // Encoded text table, decoded once when the class loads
    private static final String[] STRINGS = decode(new String[]{"", "", "", "", "", "", "", "", "", ""});

    public
    @NotNull String getId() {
        return STRINGS[5];
    }

    public String getDescription() {
        return CallCounter.getString(STRINGS[0]);
    }

    public @NotNull Icon getIcon() {
       return IconLoader.getIcon(STRINGS[3]);
    }

    public Icon getToolWindowIcon() {
        return IconLoader.getIcon(STRINGS[7]);
    }

    public Icon getDisabledIcon() {
        // The disabled icon is made from the tool window icon rather than from getIcon, so the two
        // are always drawn from the same image.
        return IconLoader.getTransparentIcon(getToolWindowIcon());
    }

    public String getToolWindowId() {
        return STRINGS[5];
    }

    public @NotNull String getActionName() {
        return STRINGS[5];
    }

    public String getContextActionId() {
        return STRINGS[9];
    }

    public @NotNull String getStartActionText() {
        return CallCounter.getString(STRINGS[2]);
    }

    public @Nullable String getHelpId() {
        return null;
    }

    // Reverses the per-character XOR applied to the string table
    private static String[] decode(String[] encoded) {
        // Each string is decoded on its own, and every character is XORed with a key chosen by its
        // position in that string, so the output array is the same length as the input.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                // The key depends only on the position in the string, not on the table index, so
                // each string restarts at the first key.
                chars[position] = (char) (chars[position] ^ keyAt(position));
            }
            // Interning lets equal decoded strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * The keys cycle with period five. For example, position 7 gives 7 % 5 = 2, so the key is 18,
     * and position 10 uses the case-0 key again.
     */
    private static int keyAt(int position) {
        switch (position % 5) {
            case 0:
                return 34;
            case 1:
                return 87;
            case 2:
                return 18;
            case 3:
                return 110;
            default:
                return 62;
        }
    }
}
