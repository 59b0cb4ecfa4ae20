package com.zendeno.integrations.idea.ui;

/**
 * The choices of a {@link ConfigDialog}: the entries of its three combo boxes and the state of its check box.
 */
public class Selection {
    private final String first;
    private final String second;
    private final String third;
    private final boolean checked;

    public Selection(String first, String second, String third, boolean checked) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.checked = checked;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }

    public boolean isChecked() {
        return checked;
    }
}
