package com.zendeno.frontend.methodstats;

// intentionally empty
class DistributionPlaceholder {}
