package com.welneria.framework.listener;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A SimpleDateFormat that can be shared between threads: formatting and parsing are synchronized,
 * since SimpleDateFormat keeps its working calendar in a field.
 */
public class SafeDateFormat extends SimpleDateFormat {

    public SafeDateFormat(String pattern) {
        super(pattern);
    }

    @Override
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        return super.format(date, toAppendTo, pos);
    }

    @Override
    public synchronized Date parse(String text, ParsePosition pos) {
        return super.parse(text, pos);
    }
}
