/*
 * Single-method source of display text, read through getText.
 */
package com.zendeno.frontend.d.display;

public interface TextProvider {

    public String getText();
}
