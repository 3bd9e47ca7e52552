package com.ixrania.mp3decoder;

import java.io.InputStream;

import javazoom.jl.decoder.Header;

/**
 * The <code>Bitstream</code> reads the frames of an MPEG audio stream, through JLayer's
 * bitstream.
 */
public final class Bitstream {
	final javazoom.jl.decoder.Bitstream mBitstream;

	public Bitstream(InputStream in) {
		mBitstream = new javazoom.jl.decoder.Bitstream(in);
	}

	/**
	 * A bitstream made to probe the stream: only readInfo is asked of it.
	 */
	public Bitstream(InputStream in, boolean probe) {
		this(in);
	}

	/**
	 * Reads the first frame's header: cf[0] gets the channel count (1 for a single channel
	 * stream, else 2) and cf[1] the sample rate.
	 */
	public void readInfo(int[] cf) throws BitstreamException {
		Header header = readFrame();
		if (header == null)
			throw new BitstreamException(new javazoom.jl.decoder.BitstreamException(BitstreamErrors.STREAM_EOF, null));
		cf[0] = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
		cf[1] = header.frequency();
	}

	/**
	 * Returns the next frame's header, or null at the end of the stream.
	 */
	public Header readFrame() throws BitstreamException {
		try {
			return mBitstream.readFrame();
		} catch (javazoom.jl.decoder.BitstreamException e) {
			throw new BitstreamException(e);
		}
	}

	public void closeFrame() {
		mBitstream.closeFrame();
	}

	public void close() throws BitstreamException {
		try {
			mBitstream.close();
		} catch (javazoom.jl.decoder.BitstreamException e) {
			throw new BitstreamException(e);
		}
	}
}
