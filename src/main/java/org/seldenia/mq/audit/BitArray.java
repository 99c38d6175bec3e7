package org.seldenia.mq.audit;

/**
 * 64 bits held in one long.
 */
public class BitArray {

	public static final int LONG_SIZE = 64;

	private long bits;

	public boolean get(int index) {
		return 0 != (bits & (1L << index));
	}

	/**
	 * @return the previous value of the bit
	 */
	public boolean set(int index, boolean flag) {
		boolean previous = get(index);
		if (flag) {
			bits |= 1L << index;
		} else {
			bits &= ~(1L << index);
		}
		return previous;
	}

	/**
	 * @return the highest set index plus one, 0 when no bit is set
	 */
	public int getLength() {
		return LONG_SIZE - Long.numberOfLeadingZeros(bits);
	}

	/**
	 * @return the highest set index, -1 when no bit is set
	 */
	public int getLastIndex() {
		return getLength() - 1;
	}
}
