/*
 * Decodes an MP3 stream frame by frame into 16-bit samples. The constructor probes the stream for
 * channel count and sample rate, rewinds it, then opens the Bitstream and Decoder that readFrame
 * uses; getBuffer and getLength expose the last decoded frame.
 */
package com.ixrania.mp3decoder;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Reader {
	Decoder decoder;
	Bitstream bitstream;
	InputStream stream;
	short[] buffer;
	int length;

	private int mChannels;
	private int mRate;

	public Reader(InputStream is) {
		try {
			// If probing fails, the error is only printed and rate and channels stay 0.
			extractInfos(is);
		} catch (BitstreamException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		stream = is;
		bitstream = new Bitstream(stream);
		decoder = new Decoder();
	}


	public void close() throws BitstreamException {
		bitstream.close();
	}

	public void reInit(InputStream is)  throws IOException, BitstreamException {
		stream.close();
		stream = is;
		bitstream.close();
		bitstream = new Bitstream(stream);
		decoder = new Decoder();
	}

	// Reads channel count and sample rate, then rewinds the stream
	private void extractInfos(InputStream is) throws BitstreamException, IOException {
		// The stream must support mark and reset so the probe's reads are undone before decoding
		// starts.
		is.mark(Integer.MAX_VALUE);
		Bitstream _bitstream = new Bitstream( is , true);
		int[] cf = new int[2];
		_bitstream.readInfo(cf);
		mChannels = cf[0];
		mRate = cf[1];
		is.reset();
	}

	public int getRate() {
		return mRate;
	}

	public int getChannels() {
		return mChannels;
	}

	public short[] getBuffer() {
		return buffer;
	}

	public int getLength() {
		return length;
	}

	public boolean readFrame() throws BitstreamException, DecoderException {
		boolean retour;
		Header header;
		SampleBuffer output;

		header = bitstream.readFrame();
		// A null header marks end of stream; buffer and length keep the previous frame's values.
		if (header == null) retour = false;
		else {
			output = (SampleBuffer)decoder.decodeFrame(header, bitstream);
			buffer = output.getBuffer();
			length = output.getBufferLength();
			bitstream.closeFrame();
			retour = true;
		}
		return retour;
	}

}
