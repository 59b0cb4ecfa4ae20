package com.zendeno.core.jfr.parameter

import com.zendeno.agent.io.ObjectReadable
import com.zendeno.core.model.ObjectLocation

/**
 * Asks for the quick info of one node of the last allocation tree: path leads from the root to the
 * node, one method id and line number pair per level.
 */
class QuickInfoParameters(val path: List<ObjectLocation>) : ObjectReadable
