/*
 * Empty package-private class with no members or behavior.
 */
package com.zendeno.frontend.settings;

class FrontendPlaceholder {

}
