package com.ixrania.mp3decoder;

/**
 * The <code>DecoderErrors</code> interface provides constants describing
 * the error codes that can be thrown as <code>JavaLayerException</code>s
 * by the <code>Decoder</code> and classes in its package.
 *
 */

public interface DecoderErrors extends JavaLayerErrors {
	/**
	 * Offsets from DECODER_ERROR (0x200), so ILLEGAL_SUBBAND_ALLOCATION is 0x202.
	 */
	static public final int UNKNOWN_ERROR = DECODER_ERROR + 0;
	static public final int UNSUPPORTED_LAYER = DECODER_ERROR + 1;
	static public final int ILLEGAL_SUBBAND_ALLOCATION = DECODER_ERROR + 2;
}
