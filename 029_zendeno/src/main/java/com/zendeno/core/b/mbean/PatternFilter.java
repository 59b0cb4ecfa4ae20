/*
 * Turns a set of regex matchers into plain pattern strings and writes them out. Each pattern's
 * compile flags are carried as an inline prefix, so the receiver can rebuild equivalent patterns
 * from text alone. The no-argument form writes only a false flag. The other form writes true, then
 * the inverted flag, a count and the pattern strings.
 */
package com.zendeno.core.b.mbean;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternFilter implements ProfileSerializable {

    private final boolean hasPatterns;
    private final boolean inverted;
    /**
     * Null when no matchers were given. In that case write sends a count of 0.
     */
    private final String[] patterns;

    /**
     * Each array element must be non-null, because its pattern is read without a check.
     */
    public PatternFilter(final boolean inverted, final Matcher[] matchers) {
        hasPatterns = true;
        this.inverted = inverted;
        if (matchers != null) {
            patterns = new String[matchers.length];
            for (int i = 0; i < patterns.length; i++) {
                final Pattern pattern = matchers[i].pattern();
                // For example, "abc" compiled with CASE_INSENSITIVE and MULTILINE becomes
                // "(?im)abc"; with no flags it stays "abc".
                patterns[i] = inlineFlagsOf(pattern) + pattern.pattern();
            }
        } else {
            patterns = null;
        }
    }

    public PatternFilter() {
        this.hasPatterns = false;
        this.inverted = false;
        this.patterns = null;
    }

    @Override
    public void write(final AgentDataOutput dataOutput, int agentVersion) throws IOException {
        dataOutput.writeBoolean(hasPatterns);
        // The inverted flag and the patterns follow only a true flag, so the no-argument filter
        // costs a single boolean.
        if (hasPatterns) {
            dataOutput.writeBoolean(inverted);
            if (patterns == null) {
                // A null array is written as a count of 0, which the receiver cannot tell apart
                // from an empty one.
                dataOutput.writeInt(0);
            } else {
                dataOutput.writeInt(patterns.length);
                for (final String pattern : patterns) {
                    dataOutput.writeUTF(pattern);
                }
            }
        }
    }

    @Override
    public void read(final DataReader dataReader, int agentVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the pattern's flags as an inline flag group such as "(?im)", or an empty string if none are set.
     */
    private static String inlineFlagsOf(final Pattern pattern) {
        String flagString = "";
        final int flags = pattern.flags();
        if ((flags & Pattern.CASE_INSENSITIVE) != 0) {
            flagString += 'i';
        }
        if ((flags & Pattern.MULTILINE) != 0) {
            flagString += 'm';
        }
        if ((flags & Pattern.DOTALL) != 0) {
            flagString += 's';
        }
        if ((flags & Pattern.UNIX_LINES) != 0) {
            flagString += 'd';
        }
        if ((flags & Pattern.UNICODE_CASE) != 0) {
            flagString += 'u';
        }
        if ((flags & Pattern.CANON_EQ) != 0) {
            flagString += 'c';
        }
        if ((flags & Pattern.COMMENTS) != 0) {
            flagString += 'x';
        }
        if ((flags & Pattern.UNICODE_CHARACTER_CLASS) != 0) {
            // Both U and u are added, since the inline U flag also implies Unicode case folding in
            // java.util.regex.
            flagString += "Uu";
        }
        // No flags means no group at all, because an empty "(?)" is not valid regex syntax.
        if (flagString.isEmpty()) {
            return "";
        } else {
            return "(?" + flagString + ')';
        }
    }
}
