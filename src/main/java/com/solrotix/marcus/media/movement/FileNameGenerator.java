package com.solrotix.marcus.media.movement;

/**
 * The factory creates implementations by reflection, so each needs a public no-arg constructor or
 * one matching the argument types passed.
 */
public interface FileNameGenerator {
	/**
	 * Generate a legal file name for the given metadata.
	 * 
	 * @param metadata MediaItem metadata (must not be null)
	 * @return valid file name
	 */
	public String generateFileName( MediaItemMetadata metadata );
	
	/**
	 * Generate a legal file name for the given metadata.
	 * 
	 * @param metadata MediaItem metadata (must not be null)
	 * @param extension the extension for the filename
	 * @return valid file name
	 */
	public String generateFileName( MediaItemMetadata metadata, String extension );
}
