package com.ixrania.mp3decoder;

/**
 * Thrown when a <code>Bitstream</code> cannot be read; JLayer's exception is its cause.
 */
public class BitstreamException extends Exception implements BitstreamErrors {
	private static final long serialVersionUID = 1L;

	public BitstreamException(javazoom.jl.decoder.BitstreamException cause) {
		super(cause.getMessage(), cause);
	}
}
