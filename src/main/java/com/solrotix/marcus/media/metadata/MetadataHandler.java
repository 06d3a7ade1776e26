package com.solrotix.marcus.media.metadata;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.movement.MediaItemMetadata;

/**
 * This is provided as a customization point for any 3rd party who may want to
 * craft their own type of Metadata or Metadata utility.
 *
 */
public interface MetadataHandler {

  /**
   * Deletes the Item Metadata identified by the Resource Name.
   *
   * @param name
   *          The unique name identifying the MediaItemMetadata.
   * @throws MetadataException
   */
  public void deleteMetadata(ResourceName name) throws MetadataException;

  /**
   * Stores a representation of MediaItemMetadata at the passed in location.
   *
   * @param location
   *          The location to store the Metadata representation.
   * @param metadata
   *          The media to store the representation for.
   * @throws MetadataException
   *           If the Metadata copy fails or is corrupted during the transfer
   *           process.
   */
  public void storeMetadata(ResourceName location, MediaItemMetadata metadata)
      throws MetadataException;

  /**
   * Overwrites the previous metadata file with the specified item name (full
   * path to metadata file).
   *
   * @param itemName
   *          The unique metadata name identifying the MediaItemMetadata to
   *          update.
   * @param metadata
   *          The new item metadata to place in the media file.
   * @throws MetadataException
   *           If the Metadata copy fails or is corrupted during the transfer
   *           process.
   */
  public void updateMetadata(ResourceName itemName, MediaItemMetadata metadata)
      throws MetadataException;

  /**
   * Builds/reconstructs MediaItemMetadata at the Media location indicated by
   * the the Location provided by the passed in Resource Name.
   *
   * @param name
   *          The unique name identifying the returned MediaItemMetadata.
   * @return The reconstructed metadata at the supplied media Location.
   */
  public MediaItemMetadata loadMetadata(ResourceName name)
      throws MetadataException;
}
