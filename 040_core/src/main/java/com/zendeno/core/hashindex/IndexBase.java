package com.zendeno.core.hashindex;

/**
 * Layout of a slot table: the width of its keys, of its page and type fields, and of one entry,
 * all in bytes.
 */
public abstract class IndexBase {
  protected final int keySize;
  protected final int pSize;
  protected final int type;
  protected final int unitSize;

  protected IndexBase(final int keySize, final int pSize, final int type, final int unitSize) {
    this.keySize = keySize;
    this.pSize = pSize;
    this.type = type;
    this.unitSize = unitSize;
  }
}
