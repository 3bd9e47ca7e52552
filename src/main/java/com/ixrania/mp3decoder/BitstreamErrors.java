package com.ixrania.mp3decoder;

/**
 * The <code>BitstreamErrors</code> interface provides constants describing
 * exceptional conditions that may occur when operating on a
 * <code>Bitstream</code>.
 *
 */

public interface BitstreamErrors extends JavaLayerErrors {
	/**
	 * Codes are offsets from BITSTREAM_ERROR (0x100), so UNEXPECTED_EOF is 0x103.
	 */
	static public final int UNKNOWN_ERROR = BITSTREAM_ERROR + 0;
	static public final int UNKNOWN_SAMPLE_RATE = BITSTREAM_ERROR + 1;
	static public final int STREAM_ERROR = BITSTREAM_ERROR + 2;
	static public final int UNEXPECTED_EOF = BITSTREAM_ERROR + 3;
	static public final int STREAM_EOF = BITSTREAM_ERROR + 4;
	static public final int INVALIDFRAME = BITSTREAM_ERROR + 5;
    /**
     * Top of the bitstream range, one below DECODER_ERROR (0x200).
     */
    static public final int BITSTREAM_LAST = 0x1ff;
}
