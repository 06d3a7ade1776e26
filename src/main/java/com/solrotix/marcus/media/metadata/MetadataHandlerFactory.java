/*
 * Creates MetadataHandler instances by reflection from a class name, and falls back to
 * DefaultMetadataHandler when the name is null or empty. A handler is built with its no-argument
 * constructor unless both argument arrays are given. In that case the public constructor whose
 * parameter types exactly match classArgs is called with instanceArgs. Every failure is wrapped in
 * a RuntimeException that names the class, so the declared checked exceptions do not escape.
 */
package com.solrotix.marcus.media.metadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class MetadataHandlerFactory {

  public static final String DEFAULT_METADATA_HANDLER = "com.solrotix.marcus.media.metadata.DefaultMetadataHandler";

  public static MetadataHandler getDefaultMetadataHandler()
      throws ClassNotFoundException, InstantiationException,
      IllegalAccessException {

    try {

      @SuppressWarnings("unchecked")
      Class<MetadataHandler> defaultMetadataHandler = (Class<MetadataHandler>) Class
          .forName(DEFAULT_METADATA_HANDLER);
      return defaultMetadataHandler.newInstance();
    } catch (Exception e) {
      throw new RuntimeException(
          "metadataHandlerClassName=" + DEFAULT_METADATA_HANDLER,
          e);
    }

  }

  public static MetadataHandler getMetadataHandler(
      String metadataHandlerClassName, Class<?>[] classArgs,
      Object[] instanceArgs) throws ClassNotFoundException,
      InstantiationException, IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {

    try {
      // if the class name is null or empty then initiate the default metadata
      // handler factory.
      metadataHandlerClassName = metadataHandlerClassName == null
          || metadataHandlerClassName.isEmpty() ? DEFAULT_METADATA_HANDLER
          : metadataHandlerClassName;

      @SuppressWarnings("unchecked")
      Class<MetadataHandler> metadataHandler = (Class<MetadataHandler>) Class
          .forName(metadataHandlerClassName);

      // If only one of the two arrays is null, the arguments are ignored and the no-argument
      // constructor is used.
      if (classArgs == null || instanceArgs == null) {
        return metadataHandler.newInstance();
      }

      // getConstructor finds public constructors only; for example, classArgs {String.class} with
      // instanceArgs {"x"} calls a public constructor that takes one String.
      Constructor<MetadataHandler> constructor = metadataHandler
          .getConstructor(classArgs);

      return constructor.newInstance(instanceArgs);
    } catch (Exception e) {

      throw new RuntimeException("metadataHandlerClassName="
          + metadataHandlerClassName, e);
    }

  }
}
