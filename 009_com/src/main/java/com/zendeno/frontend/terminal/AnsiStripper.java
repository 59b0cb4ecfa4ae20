package com.zendeno.frontend.terminal;

/**
 * Strips ANSI escape sequences from terminal output.
 * Handles CSI sequences (cursor movement, colors), OSC sequences (window titles),
 * and string-type sequences (device control, application commands).
 */
class AnsiStripper
{
    /**
     * States of the scanner; it starts and ends each call in TEXT, so a sequence cut off at the
     * end of the input drops the rest of that input.
     */
    private enum AnsiState
    {
        TEXT,
        ESCAPE,
        SINGLE_SHIFT,
        CSI,       // ESC [ ... terminated by @-~ (0x40-0x7E)
        OSC,       // ESC ] ... terminated by BEL or ST
        LONG_SEQUENCE // ESC already consumed; scanning for the ST terminator
                     // (OSC already has its own state, but this covers P=DCS, X=SOS, ^=PM, _=APC)
    }

    private enum CharsetMode
    {
        G0,
        G1
    }

    /**
     * Returns null for null and the same empty string for empty input; otherwise a new string
     * holding only visible text.
     */
    public static String strip(String input)
    {
        if (input == null || input.isEmpty()) return input;

        StringBuilder sb = new StringBuilder();
        AnsiState state = AnsiState.TEXT;
        CharsetMode charset = CharsetMode.G0;

        for (int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);

            switch (state)
            {
                case TEXT -> {
                    // 27 is ESC; it is never copied and switches to the escape state.
                    if (c == 27)
                    {
                        state = AnsiState.ESCAPE;
                    }
                    else if (c == 14)
                    {
                        charset = CharsetMode.G1;
                    }
                    else if (c == 15)
                    {
                        charset = CharsetMode.G0;
                    }
                    else if (charset == CharsetMode.G0)
                    {
                        sb.append(c);
                    }
                }
                case ESCAPE -> {
                    if (c == '[')
                    {
                        state = AnsiState.CSI;
                    }
                    else if (c == 'N' || c == 'O')
                    {
                        state = AnsiState.SINGLE_SHIFT;
                    }
                    else if (c == ']')
                    {
                        state = AnsiState.OSC;
                    }
                    else if (c == 'P' || c == 'X' || c == '^' || c == '_')
                    {
                        // DCS, SOS, PM, APC — string-type sequences terminated by ST
                        state = AnsiState.LONG_SEQUENCE;
                    }
                    else
                    {
                        // Any other character ends a two-character escape sequence
                        state = AnsiState.TEXT;
                    }
                }
                // The one character after ESC N or ESC O is swallowed regardless of its value.
                case SINGLE_SHIFT -> { // ESC N/O, the shifted character is dropped
                    state = AnsiState.TEXT;
                }
                case LONG_SEQUENCE -> {
                    // String-type sequences terminated by ST (0x9C or ESC \)
                    // ESC was already consumed. We are scanning for the terminator.
                    if (c == '\u009c' || (c == 27 && i + 1 < input.length() && input.charAt(i + 1) == '\\'))
                    {
                        state = AnsiState.TEXT;
                        if (c == 27) i++; // skip backslash of ESC backslash
                    }
                    // Otherwise keep consuming
                }
                case CSI -> {
                    // Parameter and intermediate bytes below 0x40 are skipped; the first final
                    // byte, for example 'm' in "ESC [31m", ends the sequence.
                    if (c >= 0x40 && c <= 0x7e)
                    {
                        state = AnsiState.TEXT;
                    }
                }
                case OSC -> {
                    if (c == 7)
                    {
                        // BEL terminator
                        state = AnsiState.TEXT;
                    }
                    else if (c == 27 && i + 1 < input.length() && input.charAt(i + 1) == '\\')
                    {
                        // ST terminator (ESC \)
                        state = AnsiState.TEXT;
                        // Skips the backslash so it is not read again as text.
                        i++;
                    }
                }
            }
        }

        return sb.toString();
    }
}
