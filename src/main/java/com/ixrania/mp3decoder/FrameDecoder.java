package com.ixrania.mp3decoder;

/**
 * The <code>FrameDecoder</code> interface is for decoding MPEG audio frames.
 *
 */

public interface FrameDecoder {

	/**
	 * Decodes one frame; failures are thrown as DecoderException.
	 */
	void decodeFrame() throws DecoderException;

}
