// Stand-in for JArgs' jargs.gnu.CmdLineParser (the JArgs command-line option parser, not served): only the members this project calls.
package jargs.gnu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses GNU-style options: "-x" for an option's short form, "--name" for its long form, a value
 * either as "--name=value" or as the following argument, and several short boolean options
 * grouped as "-abc". Parsing stops at "--"; arguments that are no option, and all after "--", are
 * kept as the remaining arguments. The value of an option given more than once is its last value.
 */
public class CmdLineParser {

    /**
     * An option the parser knows, with its short form (or none) and its long form.
     */
    public abstract static class Option {
        private final String shortForm;
        private final String longForm;
        private final boolean wantsValue;

        protected Option(char shortForm, String longForm, boolean wantsValue) {
            this(String.valueOf(shortForm), longForm, wantsValue);
        }

        protected Option(String longForm, boolean wantsValue) {
            this(null, longForm, wantsValue);
        }

        private Option(String shortForm, String longForm, boolean wantsValue) {
            if (longForm == null) {
                throw new IllegalArgumentException("Null longForm not allowed");
            }
            this.shortForm = shortForm;
            this.longForm = longForm;
            this.wantsValue = wantsValue;
        }

        public String shortForm() {
            return shortForm;
        }

        public String longForm() {
            return longForm;
        }

        public boolean wantsValue() {
            return wantsValue;
        }

        /**
         * The value for the argument text; a boolean option, which takes no text, is TRUE.
         */
        public final Object getValue(String arg) throws IllegalOptionValueException {
            if (wantsValue) {
                if (arg == null) {
                    throw new IllegalOptionValueException(this, "");
                }
                return parseValue(arg);
            }
            return Boolean.TRUE;
        }

        protected Object parseValue(String arg) throws IllegalOptionValueException {
            return null;
        }

        public static class BooleanOption extends Option {
            public BooleanOption(char shortForm, String longForm) {
                super(shortForm, longForm, false);
            }

            public BooleanOption(String longForm) {
                super(longForm, false);
            }
        }

        public static class IntegerOption extends Option {
            public IntegerOption(char shortForm, String longForm) {
                super(shortForm, longForm, true);
            }

            public IntegerOption(String longForm) {
                super(longForm, true);
            }

            @Override
            protected Object parseValue(String arg) throws IllegalOptionValueException {
                try {
                    return Integer.valueOf(arg);
                } catch (NumberFormatException e) {
                    throw new IllegalOptionValueException(this, arg);
                }
            }
        }

        public static class StringOption extends Option {
            public StringOption(char shortForm, String longForm) {
                super(shortForm, longForm, true);
            }

            public StringOption(String longForm) {
                super(longForm, true);
            }

            @Override
            protected Object parseValue(String arg) {
                return arg;
            }
        }
    }

    /**
     * Base of the parse errors; its message names the offending option or value.
     */
    public abstract static class OptionException extends Exception {
        OptionException(String message) {
            super(message);
        }
    }

    public static class UnknownOptionException extends OptionException {
        UnknownOptionException(String optionName) {
            super("Unknown option '" + optionName + "'");
        }
    }

    public static class IllegalOptionValueException extends OptionException {
        IllegalOptionValueException(Option option, String value) {
            super("Illegal value '" + value + "' for option "
                    + (option.shortForm() != null ? "-" + option.shortForm() + "/" : "") + "--" + option.longForm());
        }
    }

    private final Map<String, Option> options = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final List<String> remainingArgs = new ArrayList<>();

    public final Option addOption(Option option) {
        if (option.shortForm() != null) {
            options.put("-" + option.shortForm(), option);
        }
        options.put("--" + option.longForm(), option);
        return option;
    }

    public final Option addBooleanOption(char shortForm, String longForm) {
        return addOption(new Option.BooleanOption(shortForm, longForm));
    }

    public final Option addBooleanOption(String longForm) {
        return addOption(new Option.BooleanOption(longForm));
    }

    public final Option addStringOption(char shortForm, String longForm) {
        return addOption(new Option.StringOption(shortForm, longForm));
    }

    public final Option addStringOption(String longForm) {
        return addOption(new Option.StringOption(longForm));
    }

    public final Option addIntegerOption(char shortForm, String longForm) {
        return addOption(new Option.IntegerOption(shortForm, longForm));
    }

    public final Option addIntegerOption(String longForm) {
        return addOption(new Option.IntegerOption(longForm));
    }

    /**
     * The option's value from the last parse, or null if it was not given.
     */
    public final Object getOptionValue(Option option) {
        return values.get(option.longForm());
    }

    /**
     * The option's value from the last parse, or the given default if it was not given.
     */
    public final Object getOptionValue(Option option, Object def) {
        Object value = getOptionValue(option);
        return value != null ? value : def;
    }

    /**
     * The arguments of the last parse that are no option, in their order.
     */
    public final String[] getRemainingArgs() {
        return remainingArgs.toArray(new String[0]);
    }

    public final void parse(String[] argv) throws IllegalOptionValueException, UnknownOptionException {
        values.clear();
        remainingArgs.clear();
        int position = 0;
        while (position < argv.length) {
            String curArg = argv[position];
            if (curArg.startsWith("-")) {
                if (curArg.equals("--")) {
                    position++;
                    while (position < argv.length) {
                        remainingArgs.add(argv[position++]);
                    }
                    break;
                }
                String valueArg = null;
                if (curArg.startsWith("--")) {
                    int equalsPos = curArg.indexOf('=');
                    if (equalsPos != -1) {
                        valueArg = curArg.substring(equalsPos + 1);
                        curArg = curArg.substring(0, equalsPos);
                    }
                } else if (curArg.length() > 2) {
                    // "-abc": every character a boolean short option
                    for (int i = 1; i < curArg.length(); i++) {
                        Option opt = options.get("-" + curArg.charAt(i));
                        if (opt == null) {
                            throw new UnknownOptionException(curArg);
                        }
                        if (opt.wantsValue()) {
                            throw new UnknownOptionException(curArg);
                        }
                        values.put(opt.longForm(), opt.getValue(null));
                    }
                    position++;
                    continue;
                }

                Option opt = options.get(curArg);
                if (opt == null) {
                    throw new UnknownOptionException(curArg);
                }
                if (opt.wantsValue()) {
                    if (valueArg == null) {
                        position++;
                        if (position < argv.length) {
                            valueArg = argv[position];
                        }
                    }
                    values.put(opt.longForm(), opt.getValue(valueArg));
                } else {
                    values.put(opt.longForm(), opt.getValue(null));
                }
                position++;
            } else {
                // not an option: left to the caller
                remainingArgs.add(curArg);
                position++;
            }
        }
    }
}
