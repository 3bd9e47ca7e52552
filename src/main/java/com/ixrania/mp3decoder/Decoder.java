package com.ixrania.mp3decoder;

import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.Obuffer;

/**
 * The <code>Decoder</code> decodes one frame at a time into a SampleBuffer of interleaved
 * shorts, through JLayer's decoder.
 */
public class Decoder {
	private final javazoom.jl.decoder.Decoder mDecoder = new javazoom.jl.decoder.Decoder();

	public Obuffer decodeFrame(Header header, Bitstream stream) throws DecoderException {
		try {
			return mDecoder.decodeFrame(header, stream.mBitstream);
		} catch (javazoom.jl.decoder.DecoderException e) {
			throw new DecoderException(e);
		}
	}
}
