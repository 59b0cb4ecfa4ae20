/*
 * Describes the profiling executor to the IDE, giving its identifier, description, icons, action
 * names and start text. All of these come from one table of constants that is built once when the
 * class loads. Description and start text are resolved through the message bundle on each call.
 * Identifier, icons and context action id are returned from the table directly.
 */
package com.zendeno.integrations.idea.runner;

import com.intellij.execution.Executor;
import com.intellij.openapi.util.IconLoader;
import com.zendeno.integrations.idea.util.MessageBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ProfilerExecutor extends Executor {

    /**
     * Filled once by the static initializer and read-only afterwards. Index 0 serves as executor
     * id, tool window id and action name. Indices 5 and 6 are message-bundle keys, 1 and 2 are
     * icon paths, and 7 is the context action id.
     */
    private static final String[] TEXTS;

    static {
        final String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        TEXTS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            TEXTS[i] = decode(encoded[i]);
        }
    }

    /** Reverses the XOR scrambling applied to the string constants. */
    private static String decode(String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The key depends only on the character's position modulo 5, so the pattern repeats
            // every five characters; position 7, for example, uses the same key as position 2.
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal constants share one instance.
        return new String(chars).intern();
    }

    @NotNull
    public String getId() {
        return TEXTS[0];
    }

    public String getDescription() {
        // TEXTS[6] is a bundle key, not display text; the localized message is looked up on every
        // call.
        return MessageBundle.message(TEXTS[6]);
    }

    @NotNull
    public Icon getIcon() {
        final Icon icon = IconLoader.getIcon(TEXTS[2]);
        return icon;
    }

    public Icon getToolWindowIcon() {
        return IconLoader.getIcon(TEXTS[1]);
    }

    @Override
    public Icon getDisabledIcon() {
        // Derived from the tool window icon rather than from getIcon, so the disabled look matches
        // the tool window image.
        return IconLoader.getTransparentIcon(getToolWindowIcon());
    }

    public String getToolWindowId() {
        return TEXTS[0];
    }

    @NotNull
    public String getActionName() {
        return TEXTS[0];
    }

    public String getContextActionId() {
        return TEXTS[7];
    }

    @NotNull
    public String getStartActionText() {
        return MessageBundle.message(TEXTS[5]);
    }

    @Nullable
    public String getHelpId() {
        return null;
    }
}
