/*
 * Suspending entry point that runs fileReadBlock with every argument passed through unchanged and
 * returns only after that block has finished.
 */
package com.zendeno.core.jfr

import com.zendeno.core.context.CoreContext
import com.zendeno.core.config.connection.ConnectionConfig
import com.zendeno.core.jfr.data.ThreadDataSource
import java.io.File
import java.io.RandomAccessFile
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fileReadCoroutine(
  ref: AtomicReference<Any?>,
  items: List<*>,
  randomFile: RandomAccessFile,
  owner: EventProcessor,
  file: File,
  holder: AtomicReference<Any?>,
  flag: AtomicReference<Boolean?>,
  count: AtomicReference<Boolean?>,
  data: ThreadDataSource,
  flg: AtomicReference<Boolean?>,
  tree: TreeHolder,
  node: AtomicReference<Boolean?>,
  source: List<*>,
  table: AtomicReference<Boolean?>,
  typeList: List<*>,
  orderList: List<*>,
  counts: HashMap<*, *>,
  writers: List<*>,
  context: CoreContext,
  config: ConnectionConfig,
  mapW: HashMap<*, *>,
  mapX: HashMap<*, *>
) {
  // Dispatchers.Unconfined starts the block on the calling thread with no dispatch. After any
  // suspension inside it, execution continues on whichever thread resumes it, so the block cannot
  // count on a fixed thread.
  withContext(Dispatchers.Unconfined) {
    fileReadBlock(
      ref, items, randomFile, owner, file, holder, flag, count, data,
      flg, tree, node, source, table, typeList, orderList, counts,
      writers, context, config, mapW, mapX
    )
  }
}
