/*
 * A JAXB-bound, serializable request record for one media item: its metadata, an optional pair of
 * in and out timecodes, a type label, a try count, and a map of extra properties. Access type NONE
 * means JAXB reads and writes only the annotated fields and ignores the getters and setters. The
 * no-argument constructor leaves every field at its default until JAXB fills it in.
 */
package com.solrotix.marcus.media.movement;

import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.TimecodeImpl;
import com.solrotix.marcus.util.xml.HashMapXmlAdapter;

import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Wraps information about the physical media/asset that needs to be
 * transferred among other things.
 * </p>
 *
 *
 */
@XmlRootElement(name="MediaItemInfo")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "MediaItemInfo")
public class MediaRequestInfo implements Serializable {

  private static final long serialVersionUID = 201003041330L;

  @XmlAttribute(name="type") private String type;
  /**
   * Starts at -1, so a request whose count was never set reads back as -1 rather than 0.
   */
  @XmlAttribute(name="trycount") private int tryCount = -1;
  /**
   * Set by the one-argument constructor and left null by the no-argument one until unmarshalling
   * fills it.
   */
  @XmlElementRef(type=MediaItemMetadata.class) MediaItemMetadata item;
  /**
   * Declared as the Timecode interface but bound with type TimecodeImpl, so unmarshalling yields
   * TimecodeImpl instances for both points.
   */
  @XmlElementRef(type=TimecodeImpl.class) private Timecode inpoint;
  @XmlElementRef(type=TimecodeImpl.class) private Timecode outpoint;

  /**
   * Marshalled through HashMapXmlAdapter; the field stays null until setProperty or getProperty
   * first creates the map.
   */
  @XmlElement(name="properties") @XmlJavaTypeAdapter(HashMapXmlAdapter.class)
  private HashMap<String, Serializable> otherProperties;

  /** For JAXB, which reads the fields after making the object. */
  public MediaRequestInfo() {
  }

  public MediaRequestInfo(MediaItemMetadata meta) {
    this.item = meta;
  }

  public void setTryCount(int tryCount) {
    this.tryCount = tryCount;
  }

  public int getTryCount() {
    return this.tryCount;
  }

  public MediaItemMetadata getMetaData() { return this.item; }
  /**
   * Delegates to the metadata object, so item must already be set by the one-argument constructor
   * or by unmarshalling.
   */
  public void setMetaData(String column, Serializable value) { this.item.setOther(column, value); }

  public void setInpoint(Timecode inpoint) {
    this.inpoint = inpoint;
  }

  public void setOutpoint(Timecode outpoint) {
    this.outpoint = outpoint;
  }

  public Timecode getInpoint() {
    return this.inpoint;
  }

  public Timecode getOutpoint() {
    return this.outpoint;
  }

  /** Gets the type */
  public String getType() {
    return type;
  }

  /** Sets the type */
  public void setType(String type) {
    this.type = type;
  }

  public void setProperty(String name, Serializable value) {
    _otherProperties().put(name, value);
  }

  /**
   * Even a read creates the map, and a name that was never set returns null.
   */
  public Serializable getProperty(String name) {
    return _otherProperties().get(name);
  }

  /**
   * Creating the map lazily means both accessors share one instance, and they still work when the
   * field was left null.
   */
  private HashMap<String, Serializable> _otherProperties() {
    if (this.otherProperties == null) {
      this.otherProperties = new HashMap<String, Serializable>();
    }

    return this.otherProperties;
  }
}
