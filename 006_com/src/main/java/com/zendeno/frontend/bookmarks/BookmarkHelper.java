/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.zendeno.frontend.bookmarks;

class BookmarkHelper
{
}
