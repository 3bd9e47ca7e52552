package com.ixrania.mp3decoder;

/**
 * The <code>JavaLayerErrors</code> interface provides constants for
 * identifying different error conditions that can occur when playing an
 * MPEG audio stream.
 *
 */

public interface JavaLayerErrors {

  /**
   * Base code for bitstream errors.
   */
  int BITSTREAM_ERROR       = 0x100;

  /**
   * Indicates a decoder error from which we cannot recover.
   */
  int DECODER_ERROR         = 0x200;
}
