package com.zendeno.core.protocol.messages;

import com.zendeno.agent.util.Evaluation;

/**
 * What a heap filter tests at the end of the reference path. The operator is the code the agent's
 * Evaluation uses for the same test.
 */
public enum FilterType {
    PRIMITIVE_VALUE(Evaluation.PRIMITIVE_VALUE),
    CONTAINS(Evaluation.CONTAINS),
    STARTS_WITH(Evaluation.STARTS_WITH),
    ENDS_WITH(Evaluation.ENDS_WITH),
    EQUALS(Evaluation.EQUALS),
    REGEXP(Evaluation.REGEXP),
    EXPRESSION_LIVE(Evaluation.EXPRESSION_LIVE),
    NULL_REFERENCE(Evaluation.NULL_REFERENCE),
    NON_NULL_REFERENCE(Evaluation.NON_NULL_REFERENCE),
    INSTANCE_OF(Evaluation.INSTANCE_OF),
    EXPRESSION_DUMP(Evaluation.EXPRESSION_DUMP);

    private final int operator;

    FilterType(int operator) {
        this.operator = operator;
    }

    public int getOperator() {
        return operator;
    }
}
