package com.zendeno.core.comm.results;

import com.zendeno.core.data.FailedData;

import java.util.List;

/**
 * The values of evaluated expressions, one for each item of the request, or the error message of
 * the evaluation.
 */
public class EvalResult extends FailedData {

    public static class Value {
        private final String text;

        public Value(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private final List<Value> values;
    private final String errorMessage;

    public EvalResult(List<Value> values, String errorMessage) {
        this.values = values;
        this.errorMessage = errorMessage;
    }

    public List<Value> getValues() {
        return values;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
