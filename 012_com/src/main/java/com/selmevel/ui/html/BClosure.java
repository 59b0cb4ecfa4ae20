package com.selmevel.ui.html;

/** Empty class without members. */
class BClosure {}
