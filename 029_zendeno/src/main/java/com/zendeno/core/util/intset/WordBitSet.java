package com.zendeno.core.util.intset;

import com.zendeno.core.offheap.LongArray;

/**
 * Adapted from java.util.BitSet, keeping its words in a {@link LongArray}.
 */
public class WordBitSet implements AutoCloseable {

    /**
     * Java uses only the low 6 bits of a long shift count. WORD_MASK << fromIndex therefore clears
     * the bits below fromIndex within its own word: fromIndex 70 shifts by 6 and drops bits 64 to
     * 69 of word 1.
     */
    private static final long WORD_MASK = 0xffffffffffffffffL;
    private static final int ADDRESS_BITS_PER_WORD = 6;
    private static final int BITS_PER_WORD = 1 << ADDRESS_BITS_PER_WORD;

    private static int wordIndex(int bitIndex) {
        // 64 bits per word: bit 130 lies in word 2. An index of -1 maps to word -1, which
        // initWords relies on for a size of 0.
        return bitIndex >> ADDRESS_BITS_PER_WORD;
    }

    /**
     * The backing words, 64 bits each.
     */
    private LongArray words;

    /**
     * The number of words in the logical size of this BitSet.
     */
    private transient int wordsInUse = 0;

    /**
     * Ensures that the WordBitSet is consistent
     */
    private void checkInvariants() {
        // Invariants: the highest word in use is non-zero, wordsInUse lies within the array, and
        // the word just past it is zero. They are checked only when assertions are enabled.
        assert (wordsInUse == 0 || words.getLong(wordsInUse - 1) != 0);
        assert (wordsInUse >= 0 && wordsInUse <= words.getLength());
        assert (wordsInUse == words.getLength() || words.getLong(wordsInUse) == 0);
    }

    /**
     * Sets the field wordsInUse to the logical size in words of the BitSet.
     * WARNING:This method assumes that the number of words actually in use is
     * less than or equal to the current value of wordsInUse!
     */
    private void recalculateWordsInUse() {
        // Traverse the bitset until a used word is found
        int i;
        // Scans downward only from wordsInUse, so words at or beyond it must already be zero.
        for (i = wordsInUse-1; i >= 0; i--)
            if (words.getLong(i) != 0)
                break;

        wordsInUse = i + 1; // The new logical size
    }


    /**
     * Creates a new bit set. All bits are initially {@code false}.
     */
    public WordBitSet() {
        // One word, room for bits 0 to 63.
        initWords(BITS_PER_WORD);
    }

    /**
     * Creates a bit set whose initial size is large enough to explicitly
     * represent bits with indices in the range {@code 0} through
     * {@code nbits-1}. All bits are initially {@code false}.
     *
     * @param  nbits the initial size of the bit set
     */
    public WordBitSet(int nbits) {
        // nbits can't be negative; size 0 is OK
        if (nbits < 0)
            throw new NegativeArraySizeException("nbits < 0: " + nbits);

        initWords(nbits);
    }

    /**
     * nbits 64 needs 1 word, nbits 65 needs 2, and nbits 0 needs 0, since wordIndex(-1) is -1.
     */
    private synchronized void initWords(int nbits) {
        // create the array
        words = new LongArray(wordIndex(nbits - 1) + 1);
    }

    /**
     * Ensures that the WordBitSet can hold enough words.
     * @param wordsRequired the minimum acceptable number of words.
     */
    private void ensureCapacity(int wordsRequired) {
        if (words.getLength() < wordsRequired) {
            // Allocate larger of doubled size or required size
            int request = Math.max(2 * (int)words.getLength(), wordsRequired);
            synchronized (this) {
                words = (LongArray) words.resize(request);
            }
        }
    }

    /**
     * Ensures that the WordBitSet can accommodate a given wordIndex,
     * temporarily violating the invariants.  The caller must
     * restore the invariants before returning to the user,
     * possibly using recalculateWordsInUse().
     * @param wordIndex the index to be accommodated.
     */
    private void expandTo(int wordIndex) {
        // wordsInUse is raised before any bit in the new top word is set, so the top word may be
        // zero until the caller writes it.
        int wordsRequired = wordIndex+1;
        if (wordsInUse < wordsRequired) {
            ensureCapacity(wordsRequired);
            wordsInUse = wordsRequired;
        }
    }

    /**
     * Sets the bit at the specified index.
     *
     * @param  bitIndex a bit index
     * @throws IndexOutOfBoundsException if the specified index is negative
     */
    public void set(int bitIndex) {
        if (bitIndex < 0)
            throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);

        int wordIndex = wordIndex(bitIndex);
        expandTo(wordIndex);

        // The shift uses only the low 6 bits of bitIndex: bit 70 sets 1L << 6 in word 1. Setting
        // the bit makes the top word non-zero again after expandTo.
        words.setLong(wordIndex, words.getLong(wordIndex)| (1L << bitIndex)); // Restores invariants

        checkInvariants();
    }

    /**
     * Sets the bit at the specified index to the specified value.
     *
     * @param  bitIndex a bit index
     * @param  value a boolean value to set
     * @throws IndexOutOfBoundsException if the specified index is negative
     */
    public void set(int bitIndex, boolean value) {
        if (value)
            set(bitIndex);
        else
            clear(bitIndex);
    }

    /**
     * Sets the bit specified by the index to {@code false}.
     *
     * @param  bitIndex the index of the bit to be cleared
     * @throws IndexOutOfBoundsException if the specified index is negative
     */
    public void clear(int bitIndex) {
        if (bitIndex < 0)
            throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);

        int wordIndex = wordIndex(bitIndex);
        // Bits beyond the words in use are already clear.
        if (wordIndex >= wordsInUse)
            return;

        words.setLong(wordIndex, words.getLong(wordIndex) & ~(1L << bitIndex));

        // Clearing may have zeroed the highest word in use, so wordsInUse has to shrink.
        recalculateWordsInUse();
        checkInvariants();
    }

    /**
     * Sets all of the bits in this BitSet to {@code false}.
     */
    public void clear() {
        // Only words in use are zeroed; the words beyond are zero by invariant. The allocated
        // capacity is kept.
        while (wordsInUse > 0)
            words.setLong(--wordsInUse, 0L);
    }

    /**
     * Returns the value of the bit with the specified index. The value
     * is {@code true} if the bit with the index {@code bitIndex}
     * is currently set in this {@code BitSet}; otherwise, the result
     * is {@code false}.
     *
     * @param  bitIndex   the bit index
     * @return the value of the bit with the specified index
     * @throws IndexOutOfBoundsException if the specified index is negative
     */
    public boolean get(int bitIndex) {
        if (bitIndex < 0)
            throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);

        checkInvariants();

        int wordIndex = wordIndex(bitIndex);
        // Indices beyond the words in use read as false without touching the array.
        return (wordIndex < wordsInUse)
                && ((words.getLong(wordIndex) & (1L << bitIndex)) != 0);
    }


    /**
     * Returns the index of the first bit that is set to {@code true}
     * that occurs on or after the specified starting index. If no such
     * bit exists then {@code -1} is returned.
     *
     * <p>To iterate over the {@code true} bits in a {@code BitSet},
     * use the following loop:
     *
     * <pre> {@code
     * for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i+1)) {
     *     // operate on index i
     * }}</pre>
     *
     * @param  fromIndex the index to start checking from (inclusive)
     * @return the index of the next set bit, or {@code -1} if there
     *         is no such bit
     * @throws IndexOutOfBoundsException if the specified index is negative
     */
    public int nextSetBit(int fromIndex) {
        if (fromIndex < 0)
            throw new IndexOutOfBoundsException("fromIndex < 0: " + fromIndex);

        checkInvariants();

        int u = wordIndex(fromIndex);
        if (u >= wordsInUse)
            return -1;

        long word = words.getLong(u) & (WORD_MASK << fromIndex);

        while (true) {
            if (word != 0)
                return ((u * BITS_PER_WORD) + Long.numberOfTrailingZeros(word));
            // The scan stops at wordsInUse, since later words are zero by invariant.
            if (++u == wordsInUse)
                return -1;
            word = words.getLong(u);
        }
    }

    /**
     * Returns the index of the first bit that is set to {@code false}
     * that occurs on or after the specified starting index.
     *
     * @param  fromIndex the index to start checking from (inclusive)
     * @return the index of the next clear bit
     * @throws IndexOutOfBoundsException if the specified index is negative
     */
    public int nextClearBit(int fromIndex) {
        if (fromIndex < 0)
            throw new IndexOutOfBoundsException("fromIndex < 0: " + fromIndex);

        checkInvariants();

        int u = wordIndex(fromIndex);
        if (u >= wordsInUse)
            return fromIndex;

        long word = ~words.getLong(u) & (WORD_MASK << fromIndex);

        while (true) {
            if (word != 0)
                return (u * BITS_PER_WORD) + Long.numberOfTrailingZeros(word);
            if (++u == wordsInUse)
                return wordsInUse * BITS_PER_WORD;
            word = ~words.getLong(u);
        }
    }

    /**
     * Returns the index of the nearest bit that is set to {@code true}
     * that occurs on or before the specified starting index.
     * If no such bit exists, or if {@code -1} is given as the
     * starting index, then {@code -1} is returned.
     *
     * <p>To iterate over the {@code true} bits in a {@code BitSet},
     * use the following loop:
     *
     * <pre> {@code
     * for (int i = bs.length(); (i = bs.previousSetBit(i-1)) >= 0; ) {
     *     // operate on index i
     * }}</pre>
     *
     * @param  fromIndex the index to start checking from (inclusive)
     * @return the index of the previous set bit, or {@code -1} if there
     *         is no such bit
     * @throws IndexOutOfBoundsException if the specified index is less
     *         than {@code -1}
     */
    public int previousSetBit(int fromIndex) {
        if (fromIndex < 0) {
            if (fromIndex == -1)
                return -1;
            throw new IndexOutOfBoundsException("fromIndex < -1: " + fromIndex);
        }

        checkInvariants();

        int u = wordIndex(fromIndex);
        if (u >= wordsInUse)
            return length() - 1;

        // The shift count is taken mod 64, so the mask keeps bits 0 through fromIndex % 64.
        // fromIndex 5 shifts by 58 and keeps the low 6 bits; fromIndex 63 shifts by 0 and keeps
        // all bits.
        long word = words.getLong(u) & (WORD_MASK >>> -(fromIndex+1));

        while (true) {
            if (word != 0)
                return (u+1) * BITS_PER_WORD - 1 - Long.numberOfLeadingZeros(word);
            // The test happens before the decrement, so word 0 is the last one examined.
            if (u-- == 0)
                return -1;
            word = words.getLong(u);
        }
    }

    /**
     * Returns the index of the nearest bit that is set to {@code false}
     * that occurs on or before the specified starting index.
     * If no such bit exists, or if {@code -1} is given as the
     * starting index, then {@code -1} is returned.
     *
     * @param  fromIndex the index to start checking from (inclusive)
     * @return the index of the previous clear bit, or {@code -1} if there
     *         is no such bit
     * @throws IndexOutOfBoundsException if the specified index is less
     *         than {@code -1}
     */
    public int previousClearBit(int fromIndex) {
        if (fromIndex < 0) {
            if (fromIndex == -1)
                return -1;
            throw new IndexOutOfBoundsException("fromIndex < -1: " + fromIndex);
        }

        checkInvariants();

        int u = wordIndex(fromIndex);
        // Every bit beyond the words in use is clear, so fromIndex itself is the answer.
        if (u >= wordsInUse)
            return fromIndex;

        long word = ~words.getLong(u) & (WORD_MASK >>> -(fromIndex+1));

        while (true) {
            if (word != 0)
                return (u + 1) * BITS_PER_WORD -1 - Long.numberOfLeadingZeros(word);
            if (u-- == 0)
                return -1;
            word = ~words.getLong(u);
        }
    }

    /**
     * Returns the "logical size" of this {@code WordBitSet}: the index of
     * the highest set bit in the {@code WordBitSet} plus one. Returns zero
     * if the {@code WordBitSet} contains no set bits.
     *
     * @return the logical size of this {@code WordBitSet}
     */
    public int length() {
        if (wordsInUse == 0)
            return 0;

        // With 2 words in use and the top word 0b100 (61 leading zeros), the length is 64 + 3 =
        // 67, one past bit 66.
        return BITS_PER_WORD * (wordsInUse - 1) +
                (BITS_PER_WORD - Long.numberOfLeadingZeros(words.getLong(wordsInUse - 1)));
    }

    /**
     * Returns true if this WordBitSet contains no bits that are set
     * to {@code true}.
     *
     * @return boolean indicating whether this WordBitSet is empty
     */
    public boolean isEmpty() {
        // Relies on the invariant that wordsInUse is zero exactly when no bit is set.
        return wordsInUse == 0;
    }


    /**
     * Returns the number of bits set to {@code true} in this {@code BitSet}.
     *
     * @return the number of bits set to {@code true} in this {@code BitSet}
     */
    public int cardinality() {
        int sum = 0;
        for (int i = 0; i < wordsInUse; i++)
            sum += Long.bitCount(words.getLong(i));
        return sum;
    }

    /**
     * Returns the number of bits of space actually in use by this
     * {@code BitSet} to represent bit values.
     *
     * @return the number of bits currently in this bit set
     */
    public int capacity() {
        // Counts allocated words, including those beyond wordsInUse.
        return (int) (words.getLength() * BITS_PER_WORD);
    }

    @Override
    public synchronized void close() {
        // Releases the backing words; the bit set must not be used afterwards.
        words.close();
    }
}
