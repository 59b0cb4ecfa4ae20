package com.zendeno.frontend.callgraph;

// intentionally empty
class CallGraphNodeSpacer {}
