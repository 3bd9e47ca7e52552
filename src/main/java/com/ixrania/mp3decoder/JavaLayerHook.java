package com.ixrania.mp3decoder;

import java.io.InputStream;

/**
 * The <code>JavaLayerHook</code> is an abstraction of an object that
 * can intercept the creation of nominal JavaLayer instances.
 *
 */

public interface JavaLayerHook {

  /**
   * Returns a stream for the named resource.
   */
  InputStream getResourceAsStream(String name);

}
