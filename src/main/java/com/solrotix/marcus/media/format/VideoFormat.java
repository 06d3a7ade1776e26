package com.solrotix.marcus.media.format;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Describes the format of a video.
 */
@XmlJavaTypeAdapter(VideoFormatImpl.VideoFormatXmlAdapter.class)
public interface VideoFormat extends MediaFormat {

  /**
   * Provides the encoding scheme used to store the Video.
   * 
   * @return The Encoding Scheme with which to store the Video.
   */
  public String getEncoding();

  /**
   * The Frame Rate describes the number of frames per second
   * of our video.
   * 
   * @return The Frame Rate of our Video.
   */
  public float getFrameRate();

  /**
   * The Bit Rate is the number of quanta of information (bits)
   * stored or computed per second for the video being stored.
   * 
   * @return The number of bits per second.
   */
  public long getBitRate();

  /**
   * Determine if the Bit Rate is variable.
   * Will return true to indicate variable.
   * 
   * @return true for variable bit rate and false for constant bit rate.
   */
  public boolean isVariableBitRate();

  /**
   * Determines if the video's scan method is Progressive.
   * Progressive constructs the image as a whole in a single pass
   * from top to bottom.
   * 
   * @return true if it is and false otherwise.
   */
  public boolean isProgressive();

  /**
   * Determines if the video's scan method is Interlaced.
   * This is the two-pass construction of an image starting
   * from the top and working down.
   * 
   * @return true if it is and false otherwise.
   */
  public boolean isInterlaced();

  /**
   * Retrieves the wide and high aspect ratio proportions, or "stretch", of our image display.
   *
   * @return The Aspect Ratio information.
   */
  public Dimension getAspectRatio();

  /**
   * Retrieves the wide and high pixel count of our image display.
   *
   * @return The pixel width and height.
   */
  public Dimension getResolution();

}
