package com.solrotix.marcus.media.format;

import com.solrotix.marcus.media.MediaPointer;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * MixedFormat represents a format with multiple type of formats inside.
 */
@XmlJavaTypeAdapter(MixedFormatImpl.MixedFormatXmlAdapter.class)
public interface MixedFormat extends MediaFormat {

  /**
   * Returns the list of formats that compose this one.
   * 
   * @return The list of formats that compose this one.
   */
  public List<MediaPointer<MediaFormat>> getFormats();

}
