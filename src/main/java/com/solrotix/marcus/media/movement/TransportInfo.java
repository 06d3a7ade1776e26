/*
 * A serializable bean naming one transport's source and destination resources, with a string map
 * of extra settings. The two paths are not stored here; they are read from each ResourceName's
 * "path" key property.
 */
package com.solrotix.marcus.media.movement;

import com.solrotix.marcus.locator.ResourceName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Bean implementation describing the specific parameters
 * required to execute a transport.
 * </p>
 *
 */
public class TransportInfo implements Serializable {
  public static final long serialVersionUID = 42L;

  /**
   * The key property that getSourcePath and getDestinationPath read from each ResourceName.
   */
  public static final String PATH_KEY = "path";
  public static final String SOURCE_FORMAT_KEY = "source.format";
  public static final String DEST_FORMAT_KEY = "dest.format";
  
  private ResourceName source = null;
  private ResourceName destination = null;
  /**
   * Created at declaration, so both constructors leave a usable map. getProperties returns this
   * same instance, so changes made through it change this object.
   */
  private Map<String, String> properties = new HashMap<String, String>();

  public TransportInfo(ResourceName source, ResourceName destination) {
    this.source = source;
    this.destination = destination;
  }

  public TransportInfo(ResourceName source, ResourceName destination, Map<String, String> props) {
    this.source = source;
    this.destination = destination;

    // The entries are copied into this object's own map, so later changes to the caller's map are
    // not seen here. A null props leaves the map empty.
    if(props != null && properties != null) {
      this.properties.putAll(props);
    }
  }

  public void setSource(ResourceName path) {
    this.source = path;
  }

  public void setDestination(ResourceName path) {
    this.destination = path;
  }

  public ResourceName getSource() {
    return this.source;
  }

  public ResourceName getDestination() {
    return this.destination;
  }

  /**
   * Requires source to be non-null.
   */
  public String getSourcePath() {
    return this.source.getKeyProperty(PATH_KEY);
  }

  public String getDestinationPath() {
    return this.destination.getKeyProperty(PATH_KEY);
  }

  public String getProperty(String key) {
    return this.properties.get(key);
  }

  public Map<String,String> getProperties() {
    return this.properties;
  }

  public void setProperty(String key, String value) {
    this.properties.put(key, value);
  }

  /**
   * This calls both path getters, so a null source or destination throws instead of returning
   * false.
   */
  public boolean verify() {
    return this.getSourcePath() != null && this.getDestinationPath() != null;
  }
}
