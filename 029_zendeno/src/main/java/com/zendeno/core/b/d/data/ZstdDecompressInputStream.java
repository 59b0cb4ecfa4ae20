/*
 * Decompresses one Zstandard frame from the wrapped stream. Bytes move from the wrapped stream
 * into inArray, are copied into the direct inBuffer, are decompressed into the direct outBuffer,
 * and are then copied to the caller. Once the context reports the frame complete, no more input is
 * read. Any compressed bytes already buffered past the frame stay in inBuffer, where
 * getLeftoverInput can copy them and closeAndGetRemaining can count them.
 */
package com.zendeno.core.b.d.data;

import com.github.luben.zstd.ZstdDecompressCtx;
import com.github.luben.zstd.ZstdException;
import com.github.luben.zstd.ZstdInputStreamNoFinalizer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * FilterInputStream reading Zstandard compressed data.
 */
public class ZstdDecompressInputStream extends FilterInputStream {

    private final ZstdDecompressCtx decompressCtx;
    private final ByteBuffer inBuffer;
    private final ByteBuffer outBuffer;
    /**
     * inArray is reused for all reads from the underlying stream
     */
    private final byte[] inArray;
    private final byte[] singleByte = new byte[1];
    /**
     * Set only when decompressDirectByteBufferStream returns true. After that, reads only drain
     * outBuffer and never touch the wrapped stream again.
     */
    private boolean frameFinished = false;
    private boolean closed = false;

    public ZstdDecompressInputStream(final InputStream inputStream) {
        super(inputStream);
        decompressCtx = new ZstdDecompressCtx();
        // inBuffer has the same capacity as inArray, so the put of a full read always fits.
        inArray = new byte[(int) ZstdInputStreamNoFinalizer.recommendedDInSize()];
        inBuffer = ByteBuffer.allocateDirect(inArray.length);
        outBuffer = ByteBuffer.allocateDirect((int) ZstdInputStreamNoFinalizer.recommendedDOutSize());

        // start with empty buffers
        inBuffer.limit(0);
        outBuffer.limit(0);
    }

    @Override
    public int read() throws IOException {
        // The mask maps the signed byte into 0..255 (byte -1 becomes 255), so -1 can only mean end
        // of stream.
        return this.read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }

        if (len == 0) {
            return 0;
        }
        // Once the frame is done and every decoded byte is handed out, all further reads return
        // -1.
        if (frameFinished && !outBuffer.hasRemaining()) {
            return -1;
        }

        int totalLength = 0;
        // Decoded bytes already in outBuffer are handed out first; decompression only runs when
        // outBuffer is empty and more is wanted.
        while (len > 0) {
            final int remaining = outBuffer.remaining();
            if (remaining > 0) {
                final int length = Math.min(len, remaining);
                outBuffer.get(b, off, length);
                off += length;
                len -= length;
                totalLength += length;
                continue;
            }

            // Output is drained and the frame has ended, so the bytes gathered so far are
            // returned.
            if (frameFinished) {
                break;
            }

            // Prepare outBuffer for new data
            outBuffer.clear();
            // decompressDirectByteBufferStream() returns immediately after any flush, so we need to keep looping until we get something in outBuffer
            while (outBuffer.position() == 0) {
                // Read data into inArray if inBuffer has nothing remaining
                if (!inBuffer.hasRemaining()) {
                    // Input is refilled only after inBuffer is fully consumed, so unread
                    // compressed bytes are never overwritten.
                    inBuffer.clear();
                    int readCount = in.read(inArray);
                    // The wrapped stream ended before the frame did. outBuffer stays empty and the
                    // check after the flip returns the count so far, or -1.
                    if (readCount == -1) {
                        // end of compressed input; frameFinished stays unset
                        break;
                    }
                    inBuffer.put(inArray, 0, readCount);
                    inBuffer.flip();
                }

                if (inBuffer.hasRemaining()) {
                    try {
                        // Returns true when the frame's end is reached. Input after that point
                        // stays unconsumed in inBuffer.
                        if (decompressCtx.decompressDirectByteBufferStream(outBuffer, inBuffer)) {
                            frameFinished = true;
                            break;
                        }
                    } catch (final ZstdException e) {
                        throw new IOException("Zstd decompression error", e);
                    }
                } else {
                    break;
                }
            }
            // Switches outBuffer from being filled to being read, so that its decoded bytes can be
            // copied out.
            outBuffer.flip();

            // No output and no finished frame means input ran out. For example, with 10 bytes
            // already copied in this call the result is 10; with none it is -1.
            if (!outBuffer.hasRemaining() && !frameFinished) {
                return totalLength > 0 ? totalLength : -1;
            }
        }

        // This reports -1 only when nothing was copied. A partial read that reached the frame end
        // returns its byte count, and the next call returns -1 through the early check.
        if (totalLength == 0 && frameFinished) {
            return -1;
        } else {
            return totalLength;
        }
    }

    public boolean isFrameFinished() {
        return frameFinished;
    }

    /**
     * Only valid after the frame ends, because before that the remaining input still belongs to
     * the frame.
     */
    public byte[] getLeftoverInput() {
        if (!frameFinished) {
            throw new IllegalStateException("Frame is not finished yet");
        }
        if (!inBuffer.hasRemaining()) {
            return new byte[0];
        }
        final byte[] result = new byte[inBuffer.remaining()];
        // Reads through a duplicate, so inBuffer's position is unchanged and repeated calls return
        // the same bytes.
        inBuffer.duplicate().get(result);
        return result;
    }

    /**
     * Releases the decompression context without closing the underlying stream.
     *
     * @return the number of remaining bytes in the input buffer or -1 if the frame is not complete
     */
    public int closeAndGetRemaining() {
        // Leaves the wrapped stream open, for example so it can go on to the data after the frame.
        // Any later read throws "Stream closed".
        if (!closed) {
            this.closed = true;
            decompressCtx.close();
        }

        return frameFinished ? inBuffer.remaining() : -1;
    }

    @Override
    public void close() throws IOException {
        // Unlike closeAndGetRemaining, this also closes the wrapped stream. Calling either method
        // again does nothing more.
        if (!closed) {
            this.closed = true;
            decompressCtx.close();
            super.close();
        }
    }
}
