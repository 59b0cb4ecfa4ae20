package com.zendeno.integrations.idea.ui;

/**
 * The choices of a {@link ConfigDialog}: the entries of its three combo boxes and the state of its check box.
 */
class Selection {
    private final String first;
    private final String second;
    private final String third;
    private final boolean checked;

    Selection(String first, String second, String third, boolean checked) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.checked = checked;
    }

    String getFirst() {
        return first;
    }

    String getSecond() {
        return second;
    }

    String getThird() {
        return third;
    }

    boolean isChecked() {
        return checked;
    }
}
