/*
 * Serializable handle from which a client gets a dynamic proxy for a server-side Referenceable.
 * The constructor records the invocation URL, the locator service name, the interfaces to expose
 * and the object's key. Keys whose class falls outside the accepted package patterns are stored as
 * serialized bytes, and a DownloadableReference's client stub is serialized too.
 * getObjectReference builds the proxy once, with a RemoteReferenceInvocationHandler that forwards
 * calls, and caches it. setInvocationURL drops that cache so the next call rebuilds it.
 */
package com.solrotix.marcus.locator.remoting;

import com.solrotix.marcus.locator.DownloadableReference;
import com.solrotix.marcus.locator.Referenceable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.regex.Pattern;

import javax.management.ObjectName;

public class RemoteReference<K, T extends Referenceable<K>> implements Serializable {

   private static final long serialVersionUID = 200811181315L;

   /**
    * A key is held as an object only if its runtime class name fully matches one of these; for
    * example java.lang.String matches the first, while any other class is carried as bytes.
    */
   private static Pattern acceptedKeyPatterns[] = {
            Pattern.compile("java\\..*"),
            Pattern.compile("javax\\..*"),
            Pattern.compile("com\\.solrotix\\.marcus\\.locator\\..*"),
            Pattern.compile("com\\.solrotix\\.marcus\\.media\\..*")};

   protected String invocationURL;

   /**
    * Transient, so after deserialization it starts out null and is rebuilt lazily by
    * getObjectReference.
    */
   protected transient T objectReference;

   protected Class<?>[] ifaces;

   protected ObjectName locatorServiceName;

   /**
    * The constructor fills either objectKey or serializedForm, as chosen by isStandardKey, and the
    * handler receives whichever is set.
    */
   private K objectKey;

   private byte[] serializedForm;

   /**
    * Stays null unless the reference is a DownloadableReference.
    */
   private byte[] clientStub;

   public RemoteReference(String invocationURL, ObjectName locatorServiceName, T reference, Class<T> iface) {
      this(invocationURL, locatorServiceName, reference, new Class<?>[]{iface});
   }

   public RemoteReference(String invocationURL, ObjectName locatorServiceName, T reference, Class<?>[] ifaces) {
      this.invocationURL = invocationURL;
      this.locatorServiceName = locatorServiceName;
      this.ifaces = ifaces;
      // A null key makes isStandardKey throw a NullPointerException when it calls key.getClass().
      Object key = reference.getObjectKey();

      if (!isStandardKey(key)) {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         try {
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.useProtocolVersion(ObjectOutputStream.PROTOCOL_VERSION_2);
            out.writeObject(key);
            this.serializedForm = byteOut.toByteArray();
         } catch (IOException ex) {
            // Any serialization failure, such as a key that is not Serializable, aborts
            // construction with an unchecked exception that keeps the original as its cause.
            throw new RuntimeException(ex.getMessage(), ex);
         }
      } else {
         this.objectKey = reference.getObjectKey();
      }

      if (reference instanceof DownloadableReference) {
         Object stub = ((DownloadableReference) reference).getClientStub();
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         try {
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.useProtocolVersion(ObjectOutputStream.PROTOCOL_VERSION_2);
            out.writeObject(stub);
            this.clientStub = byteOut.toByteArray();
         } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
         }
      }
   }

   protected void setInvocationURL(String invocationURL) {
      this.invocationURL = invocationURL;
      // Clearing the cached proxy makes the next getObjectReference build a handler bound to the
      // new URL.
      this.objectReference = null;
   }

   protected String getInvocationURL() {
      return this.invocationURL;
   }

   protected boolean isStandardKey(Object key) {
      String className = key.getClass().getName();
      for (Pattern pattern : acceptedKeyPatterns) {
         if (pattern.matcher(className).matches()) {
            return true;
         }
      }
      return false;
   }

   /**
    * The stub bytes are read on every call, before the cache check. If reading them fails, the
    * error is only printed and the proxy gets a null stub, so every call on it goes remote.
    */
   public T getObjectReference() throws Exception {
      Object stub = null;
      if (this.clientStub != null) {
         try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(this.clientStub);
            ObjectInputStream in = new ObjectInputStream(byteIn);
            stub = in.readObject();
         } catch(Exception ex) {
            System.err.println("Error loading client stub - " + ex.getMessage());
            ex.printStackTrace(System.err);
         }
      }
      if (objectReference == null) {
         // The proxy uses this class's loader and implements every interface in ifaces, and the
         // handler gets the plain key if one is set, otherwise the serialized key bytes.
         objectReference = (T) Proxy.newProxyInstance(this.getClass().getClassLoader(), ifaces, new RemoteReferenceInvocationHandler(invocationURL, locatorServiceName, (objectKey != null ? objectKey : serializedForm), stub));
      }
      return objectReference;
   }
}
