package com.welneria.framework.config;

/**
 * A setting constant that carries a help text, shown next to the choice it stands for.
 */
public interface HelpProvider {

    /**
     * The help text (HTML) of this constant.
     */
    String getHelp();
}
