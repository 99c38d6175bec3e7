package org.seldenia.mq.audit;

import java.util.Collections;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The extendable window bin that manages an array of ${@link BitArray}. When set() is called
 * the differential between the first index ever set and the new given index must be within
 * ((maximumBins - 1) * 64) or else it assumes a very old index is no longer important and
 * slides the window to the right. The index that falls off the left is lost.
 */
public class BitArrayBin {
    private static final Logger LOG = LoggerFactory.getLogger(BitArrayBin.class);
	
	public static final int DEFAULT_WINDOW_SIZE = 1024;

	private LinkedList<BitArray> bin = new LinkedList<BitArray>();
	private int maximumBins = BitArrayBin.DEFAULT_WINDOW_SIZE;
	private int firstIndex; // relative index to calculate offsets
	private boolean started;

	public BitArrayBin() {
		this(DEFAULT_WINDOW_SIZE);
	}

	public BitArrayBin(final int windowSize) {
		super();
		if(0 >= windowSize) {
			throw new IllegalArgumentException("BitArrayBin window size must be greater than 0.");
		}
		maximumBins = windowSize;
		
		if(0 < maximumBins) {
			// Every slot is prefilled with null so bin.get and bin.set work for any bin index
			// below maximumBins.
			for(int i = 0; i < maximumBins; ++i) {
				this.bin.add(null);
			}			
		}
	}

	public boolean get(final long index) {
		boolean answer = false;

        // Indices below firstIndex have slid out of the window and read as unset.
        if (index < firstIndex && 0 != firstIndex) {
            return false;
        }

		final int idx = getBinIndex(index);
		if (idx < maximumBins) {
			final BitArray bitArray = bin.get(idx);
			if (null != bitArray) {
				answer = bitArray.get(getOffset(index));
			}
		}

		return answer;
	}

	public boolean set(final long index, final boolean value) {
		if (!started) {
			started = true;
		}
		final BitArray bitArray = getBit(index);
		// Returns false without storing when the index has already slid out of the window.
		if(null == bitArray) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("The BitArrayBin where the [{}] resided was removed, that is it is not set.", new Object[]{index});				
			}
			return false;
		}
		return bitArray.set(getOffset(index), value);
	}

	private int getOffset(final long index) {
		// With firstIndex 128, index 200 lies in bin 1 at offset 200 - 128 - 64 = 8.
		return (int) (index - firstIndex - (BitArray.LONG_SIZE * getBinIndex(index)));
	}

	private int getBinIndex(final long index) {
		return (int) ((index - firstIndex) / BitArray.LONG_SIZE);
	}

	private BitArray getBit(final long index) {
		// Negative indices are rejected here, so set never records them.
		if(0 > index) {
			throw new IllegalArgumentException("Index:"+ index + " should be positive.");
		}
        if (index < firstIndex && 0 != firstIndex) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("[ 0-{}] has been remove, so [{}] is not found.", new Object[]{firstIndex, index});
			}
            return null;
        }
		int binIndex = getBinIndex(index);
		// Example: 4 bins from firstIndex 0 and index 300 give bin 4 and overshoot 1; one bin
		// drops off, firstIndex becomes 64, and the index lands in bin 3 at offset 44.
		if (binIndex >= maximumBins) {
			int overshoot = binIndex - maximumBins + 1;
			while (0 < overshoot--) {
				bin.removeFirst();
				firstIndex += BitArray.LONG_SIZE;
				bin.addLast(null);
			}
			binIndex = maximumBins - 1;
		}
		BitArray bitArray = bin.get(binIndex);
		if (null == bitArray) {
			bitArray = new BitArray();
			bin.set(binIndex, bitArray);
		}
		return bitArray;
	}

	public long getLastBitSetIndex() {
		long index = -1;
		if (!started) {
			return index;
		}
		if (firstIndex >= 0) {
			index = firstIndex;
			// Scans from the highest bin down; the first non-null bin decides the result, and -1
			// means nothing was set since start.
			for (int i = maximumBins - 1; i >= 0; --i) {
				BitArray bitArray = bin.get(i);
				if (null != bitArray) {
					index += (bitArray.getLength() - 1);
					index += i * BitArray.LONG_SIZE;
					return index;
				}
			}
		}
		return index;
	}
	
	public long getLastBitSetIndex0() {
		long index = -1;
		if (!started) {
			return index;
		}
		if (firstIndex >= 0) {
			index = firstIndex;
			for (int i = maximumBins - 1; i >= 0; --i) {
				BitArray bitArray = bin.get(i);
				if (null != bitArray) {
					index += (bitArray.getLastIndex());
					index += i * BitArray.LONG_SIZE;
					return index;
				}
			}
		}
		return index;
	}
	
	public void gc() {
		reset();
		// empties every slot but keeps the maximumBins slots that the constructor prefilled
		Collections.fill(bin, null);
	}
	
	private void reset() {
		firstIndex = 0;
		started = false;
	}
	
	public int getMaximumBins() {
		return maximumBins;
	}
}
