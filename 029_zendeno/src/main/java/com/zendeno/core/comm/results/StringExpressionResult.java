package com.zendeno.core.comm.results;

import com.zendeno.core.data.FailedData;

/**
 * The text a string expression evaluated to, or the error message of the evaluation.
 */
public class StringExpressionResult extends FailedData {
    private final String text;
    private final String errorMessage;

    public StringExpressionResult(String text, String errorMessage) {
        this.text = text;
        this.errorMessage = errorMessage;
    }

    public String getText() {
        return text;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
