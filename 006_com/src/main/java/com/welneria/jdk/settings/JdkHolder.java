/*
 * Declares an empty package-private class with no members.
 */
package com.welneria.jdk.settings;

class JdkHolder
{
}
