package com.zendeno.core.protocol.messages.filter;

import com.zendeno.core.query.LiveExpressionOptions;

import java.util.function.Function;

/**
 * How the agent's answer to a filter is presented: the options handed on with a live expression,
 * and the converter that turns the names in an error text the agent reports into the names the
 * user knows.
 */
public class ResultFormatter {
    private final LiveExpressionOptions settings;
    private final Function<String, String> converter;

    public ResultFormatter(LiveExpressionOptions settings, Function<String, String> converter) {
        this.settings = settings;
        this.converter = converter;
    }

    public LiveExpressionOptions getSettings() {
        return settings;
    }

    public String formatError(String error) {
        return converter.apply(error);
    }
}
