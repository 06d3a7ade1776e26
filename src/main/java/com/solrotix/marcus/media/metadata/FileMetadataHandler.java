package com.solrotix.marcus.media.metadata;

import java.net.URL;

/**
 * An item metatdata handler implementation that stores and retrieves its data
 * from a physical disk.
 *
 */
public interface FileMetadataHandler extends MetadataHandler {

  /**
   * Determines if the passed in URL is a Metadata file this Handler can operate
   * with.
   *
   * @param url
   *          The location to the Metadata file the handler may want to consume.
   * @return True if the Handler operates with this file.
   */
  public boolean isMetadataFile(URL url);

}
