package com.ixrania.mp3decoder;

import java.io.IOException;

/**
 * The <code>Source</code> interface is used as a means to provide arbitrary
 * data for decoding.
 *
 */

public interface Source {
  /** A source length if unknown. */
  public static final long   LENGTH_UNKNOWN = -1;

  public boolean isSeekable();

  public boolean willReadBlock();

  /**
   * Returns LENGTH_UNKNOWN (-1) when the size is not known.
   */
  public long length();
  public long tell();
  public long seek(long to_pos);

  public int read(byte b[], int offset, int length) throws IOException;
}
