/*
 * Holds the product name shown as the profiler tab's title.
 */
package com.zendeno.integrations.idea.runner

object ZendeNoConstants {
    const val PRODUCT_NAME = "ZendeNo"
}
