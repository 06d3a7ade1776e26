package com.solrotix.marcus.media.streaming;

import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.format.MediaFormat;

import java.io.InputStream;
import java.util.Date;

/**
 * Context within which a streamed media file is made available.
 */
public interface MediaStreamContext {

	/**
	 * Start and end of the period this stream context covers.
	 */
	public Date getStartTime();
	
	public Date getEndTime();
	
	public MediaItem getMediaItem();
	
	public MediaFormat getMediaFormat();
	
	public InputStream getInputStream();
	
}
