/*
 * Comparison window banner; all behaviour comes from LicenseBanner, given the container.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.LicenseBanner;

public class ComparisonView extends LicenseBanner {

    public ComparisonView(ComparisonWindow container) {
        super(container);
    }
}
