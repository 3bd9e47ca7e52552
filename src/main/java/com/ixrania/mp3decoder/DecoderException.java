package com.ixrania.mp3decoder;

/**
 * Thrown when a frame cannot be decoded; JLayer's exception is its cause.
 */
public class DecoderException extends Exception implements DecoderErrors {
	private static final long serialVersionUID = 1L;

	public DecoderException(javazoom.jl.decoder.DecoderException cause) {
		super(cause.getMessage(), cause);
	}
}
