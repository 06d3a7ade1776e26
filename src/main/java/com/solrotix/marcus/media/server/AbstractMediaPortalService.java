package com.solrotix.marcus.media.server;

import com.solrotix.marcus.locator.MalformedResourceNameException;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.registry.ProviderRegistryServiceMBean;
import com.solrotix.marcus.media.MediaCollection;
import com.solrotix.marcus.media.MediaDirectoryNotificationSender;
import com.solrotix.marcus.media.MediaElement;
import com.solrotix.marcus.media.MediaFragment;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaPortal;
import com.solrotix.marcus.media.MediaPortalException;
import com.solrotix.marcus.media.MediaTree;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.media.format.MediaFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.jboss.system.ServiceMBean;
import org.jboss.system.ServiceMBeanSupport;

/**
 * <p>
 * Provides the base framework for writing robust media portal providers.  Most
 * operations must be implemented without throwing
 * </p>
 *
 */
public abstract class AbstractMediaPortalService extends ServiceMBeanSupport
    implements AbstractMediaPortalServiceMBean, ServiceMBean {

  protected Logger log = Logger.getLogger(this.getClass());

  protected ResourceName resourceName;

  protected ObjectName providerRegistryName;
  protected ProviderRegistryServiceMBean providerRegistry;

  protected MediaDirectoryNotificationSender notificationSender;
  private ObjectName providerServiceName;


  protected AbstractMediaPortalService() {
    super();
  }

  @Override
  protected void startService() throws Exception {
    super.startService();

    // Fails startup before any registration when no ProviderRegistry was configured.
    if (this.providerRegistryName == null) {
      throw new Exception("ProviderRegistry is not set!");
    }

    MBeanServer server = getServer();
    // The service is registered a second time under its resource name so it can be found by
    // that name; the check keeps a restart from failing with InstanceAlreadyExistsException. The
    // second registration is a wrapper, so that this service keeps its own name and lifecycle.
    ObjectName name = getResourceName().toObjectName();
 
    if (!name.equals(getServiceName()) && !server.isRegistered(name)) {
      getServer().registerMBean(new StandardMBean(this, MediaPortal.class), name);
    }

  }

  @Override
  protected void stopService() throws Exception {
    MBeanServer server = getServer();
    ObjectName name = getResourceName().toObjectName();

    // Removes the resource-name registration before the base class stops the service, mirroring
    // startService.
    if (!name.equals(getServiceName()) && server.isRegistered(name)) {
      getServer().unregisterMBean(name);
    }

    super.stopService();
  }

  /**{@inheritDoc}*/
  public void setNotificationSender(MediaDirectoryNotificationSender sender) throws MediaPortalException, SecurityException {
    this.notificationSender = sender;
  }

  /**{@inheritDoc}*/
  public void setProviderRegistry(ObjectName providerRegistryName) {
    this.providerRegistryName = providerRegistryName;
  }

  /**{@inheritDoc}*/
  public ObjectName getProviderRegistry() {
    return this.providerRegistryName;
  }
  
  public void setProviderServiceName(ObjectName name) {
    providerServiceName = name;
  }
  
  public ObjectName getProviderServiceName() {
    return providerServiceName;
  }

  /**
   * Calls {@link MediaDirectory#delete(ResourceName)} for each entry in {@code xids}.
   * {@code null} return values indicate that the call did not fail, but was also unsuccessful.
   *
   * If a {@link UnsupportedOperationException} is thrown, the request is halted immediately
   * and the exception is rethrown.
   *
   * Other exceptions are simply logged.
   */
  public MediaCollection<MediaElement> delete(Collection<ResourceName> xids) throws MediaPortalException, UnsupportedOperationException, SecurityException {
    MediaCollection<MediaElement> deletedElements = new MediaCollection<MediaElement>();

    // A null collection returns an empty result instead of failing.
    if (xids != null) {
      MediaElement element;
      for (ResourceName xid : xids) {
        try {
          element = delete(xid);
          deletedElements.add(element);
        } catch (UnsupportedOperationException e) {
          throw e;
        } catch (MediaPortalException e) {
          log.warn("Could not delete MediaElement \"" + getName() + "\" - " + e.toString(), e);
        } catch (SecurityException e) {
          log.warn("Could not delete MediaElement \"" + getName() + "\" - " + e.toString(), e);
        }
      }
    }

    return deletedElements;
  }

  public MediaCollection<MediaElement> list() throws MediaPortalException {
    return list((ResourceName) null);
  }

  /**{@inheritDoc}*/
  public MediaCollection<MediaElement> list(ResourceName container)
      throws MediaPortalException, SecurityException {

    // A null container stays null instead of becoming an empty list, so the collection overload
    // receives no containers at all.
    ArrayList<ResourceName> containers = null;
    if (container != null) {
      containers = new ArrayList<ResourceName>();
      containers.add(container);
    }

    return list(containers);
  }

  /**{@inheritDoc}*/
  public MediaCollection<MediaItem> listInstancesOf(ResourceName item)
      throws MediaPortalException, SecurityException {

    return listInstancesOf((Collection<ResourceName>) null, item);
  }

  /**{@inheritDoc}*/
  public MediaCollection<MediaItem> listInstancesOf(ResourceName container, ResourceName item)
      throws MediaPortalException, SecurityException {

    ArrayList<ResourceName> containers = null;
    if (container != null) {
      containers = new ArrayList<ResourceName>();
      containers.add(container);
    }

    return listInstancesOf(containers, item);
  }

  /**{@inheritDoc}*/
  public MediaCollection<MediaItem> listInstancesOf(UMID smpteUmid)
      throws MediaPortalException {

    return listInstancesOf((Collection<ResourceName>) null, smpteUmid);
  }

  /**{@inheritDoc}*/
  public MediaCollection<MediaItem> listInstancesOf(ResourceName container, UMID smpteUmid)
      throws MediaPortalException {

    ArrayList<ResourceName> containers = null;
    if (container != null) {
      containers = new ArrayList<ResourceName>();
      containers.add(container);
    }

    return listInstancesOf(containers, smpteUmid);
  }

  /**{@inheritDoc}*/
  public MediaCollection<MediaItem> search(String search)
      throws MediaPortalException, SecurityException {

    return search((ResourceName) null, search);
  }

  /**{@inheritDoc}*/
  public MediaCollection<MediaItem> search(ResourceName container, String search)
      throws MediaPortalException, SecurityException {

    ArrayList<ResourceName> containers = null;
    if (container != null) {
      containers = new ArrayList<ResourceName>();
      containers.add(container);
    }

    return search(containers, search);
  }

  /**{@inheritDoc}*/
  public MediaCollection<MediaItem> search(Collection<ResourceName> containers, String search)
      throws MediaPortalException, SecurityException {

    List<String> words = parseSearchString(search);
    return searchImpl(containers, words);
  }

  protected abstract MediaCollection<MediaItem> searchImpl(Collection<ResourceName> roots, List<String> words)
    throws MediaPortalException, SecurityException;

  /**{@inheritDoc}*/
  public ResourceName getResourceName() {
    // Built once from the service's ObjectName, adding type=MediaPortal and the display name as
    // name when those keys are absent. If construction fails the field stays null, this returns
    // null, and the next call tries again.
    if (resourceName == null) {
      ObjectName name = getServiceName();
      Hashtable properties = name.getKeyPropertyList();

      if (!properties.containsKey("type")) {
        properties.put("type", "MediaPortal");
      }

      if (!properties.containsKey("name")) {
        properties.put("name", this.getDisplayName());
      }
      
      try {
        resourceName = new ResourceName(name.getDomain(), properties);
      } catch (MalformedResourceNameException e) {
        log.warn(e.getMessage(), e);
      }
    }
    return resourceName;
  }

  /**
   * <p>
   * Creates a MediaTree from the media elements (containers only) and their children.
   * </p>
   * @param parent container xid that will become the MediaTree root
   * @param maxLevels the number of levels from parent to populate (the direct children are always included)
   * @return tree of child MediaElements
   * @throws MediaPortalException on error
   */
  public MediaTree getMediaContainerHierarchy(ResourceName parent, int maxLevels) throws MediaPortalException {
    MediaTree tree = new MediaTree();
    // A null parent starts the tree at this portal's own resource name.
    if (parent == null) {
      parent = getResourceName();
    }

    // Level 1 is the direct children, always listed; maxLevels 2 adds grandchildren, and 0 or less
    // still gives just the direct children.
    populateMediaContainerHierarchy(tree, parent, maxLevels, 1);

    return tree;
  }

  /**
   * This method does all of the work for the public getMediaContainerHierarchy methods. It recursively
   * adds the child containers of parent to parentNode until maxLevels is reached.
   */
  protected void populateMediaContainerHierarchy(MediaTree parentNode, ResourceName parent, int maxLevels, int currentLevel)
  throws MediaPortalException {

    MediaCollection<MediaElement> elements = list(parent);
    MediaTree currentNode;
    for (MediaElement element : elements) {
      try {
        // Only containers enter the tree; other elements are skipped at every level.
        if (element.isContainer()) {
          currentNode = parentNode.addChild(element);
          if (currentLevel < maxLevels) {
            populateMediaContainerHierarchy(currentNode, element.getResourceName(), maxLevels, currentLevel+1);
          }
        }
      } catch (com.solrotix.marcus.media.MediaPortalException e) {
        throw e;
      } catch (Throwable e) {
        log.warn("Error processing MediaElement - " + e.getMessage(), e);
      }
    }
  }

  /**
   * <p>
   * Returns the represented MediaPortal type.
   * </p>
   */
  public int getType() {
    return ResourceName.TYPE_MEDIA_PORTAL;
  }

  /**
   * Parses s into a List of Strings that can be used as search words. The following rules are used to generate the tokens:
   * <ul>
   *   <li>Whitespace characters are treated as delimeters for the tokens (space, tab, linefeed newline, formfeed)</li>
   *   <li>Quotes (single or double) group a set of words together into a single token (whitespace inside the quotes becomes a space)</li>
   * </ul>
   */
  public static List<String> parseSearchString(String search) {
    // Null is searched as empty and yields an empty list.
    if (search == null) {
      search = "";
    }

    List<String> words = new ArrayList<String>();
    boolean quoted = false;
    boolean wasquoted = false;
    StringBuilder buffer = new StringBuilder();
    char[] characters = search.toCharArray();

    // Example: a'b c'd becomes the single token "ab cd". Quote characters are dropped, text
    // touching a quote joins the same token, and an unclosed quote groups everything to the end.
    // Single and double quotes share one state, so 'x" opens and closes a group.
    for (char character : characters) {
      switch (character) {
        case ' ':
        case '\n':
        case '\r':
        case '\t':
        case '\f':
          // Each whitespace character inside quotes becomes one space, so a tab then a space gives
          // two spaces; outside quotes, runs of whitespace only end the current token.
          if (quoted) {
            buffer.append(' ');
          } else {
            if (buffer.length() > 0) {
              words.add(buffer.toString());
              buffer.setLength(0);
            }
          }
          break;

        case '"':
        case '\'':
          quoted = !quoted;

          if (wasquoted && quoted) {
            buffer.append("''");
          }

          break;
        default:
          buffer.append(character);
          break;
      }

      // Set when this character closed a quoted group, so that a quote right after it (a doubled
      // quote inside the group) reopens the group and is kept as ''.
      wasquoted = !quoted && (character == '"' || character == '\'');
    }
    if (buffer.length() > 0) {
      words.add(buffer.toString());
      buffer.setLength(0);
    }

    return words;
  }


  /**
   * <p>
   * Utility method for getting a proxy to the ProviderRegistry MBean service.
   * </p>
   */
  protected ProviderRegistryServiceMBean providerRegistry() {
    // The proxy is created on first use; if creation fails this returns null and later calls try
    // again.
    if (providerRegistry == null) {
      try {
        providerRegistry = (ProviderRegistryServiceMBean) MBeanProxy.get(ProviderRegistryServiceMBean .class, providerRegistryName, getServer());
      } catch (MBeanProxyCreationException e) {
        log.warn("Could not get instance of ProviderRegistry \"" + providerRegistryName + "\"! - " + e.getMessage(), e);
      }
    }

    return providerRegistry;
  }

  protected static MediaPortalException toMediaPortalException(Throwable e) {
    if (e instanceof MediaPortalException) {
      return (MediaPortalException) e;
    } else {
      // Only the message and stack trace carry over; the original is not attached as cause and its
      // type is lost.
      MediaPortalException mpe = new MediaPortalException(e.getMessage());
      mpe.setStackTrace(e.getStackTrace());
      return mpe;
    }
  }

  /**
   * Finds the first occurrence of the target characters in the source characters,
   * starting at fromIndex.
   * @return index relative to sourceOffset, or -1 if not found
   */
  private static final int indexOf(char[] source, int sourceOffset, int sourceCount,
      char[] target, int targetOffset, int targetCount, int fromIndex) {
    // Same contract as String.indexOf over char arrays: an empty target matches at fromIndex, or
    // at sourceCount when fromIndex is past the end; a negative fromIndex counts as 0.
    if (fromIndex >= sourceCount) {
      return (targetCount == 0 ? sourceCount : -1);
    }

    if (fromIndex < 0) {
      fromIndex = 0;
    }

    if (targetCount == 0) {
      return fromIndex;
    }

    char first = target[targetOffset];
    int i = sourceOffset + fromIndex;
    // Last start position where the whole target still fits; for "the cat" and "cat" this is 0 +
    // (7 - 3) = 4, which is also the index returned.
    int max = sourceOffset + (sourceCount - targetCount);

    startSearchForFirstChar:
    while (true) {
      /* Look for first character. */
      while (i <= max && source[i] != first) {
        i++;
      }

      if (i > max) {
        return -1;
      }

      /* Found first character, now look at the rest of the target */
      int j = i + 1;
      int end = j + targetCount - 1;

      for (int k = targetOffset + 1; j < end; j++, k++) {
        if (source[j] != target[k]) {
          i++;
          /* Look for the first char again. */
          continue startSearchForFirstChar;
        }
      }

      return i - sourceOffset; /* Found whole string. */
    }
  }

  /**
   * If all of the words in {@code words} are present in {@code title},
   * this method returns true (case-insensitive matching).
   */
  protected boolean matches(List<String> words, String title, boolean airReady) {
    // No words or no title means no match, not match-all.
    if (words == null || words.size() == 0 || title == null) {
      return false;
    }

    String testTitle = title.toLowerCase();
    char[] titleTest = testTitle.toLowerCase().toCharArray();

    boolean found = false;
    // Every word must appear as a substring, ignoring case, so "cat" matches "Concatenate"; the
    // first missing word gives false.
    for (String word : words) {
      char[] wordArray = word.toLowerCase().toCharArray();

      if (indexOf(titleTest, 0, titleTest.length, wordArray, 0, wordArray.length, 0) > -1) {
        found = true;
      } else {
        found = false;
        break;
      }
    }

    return found;
  }

  public MediaCollection<MediaFragment<ResourceName>> getMediaFragments(ResourceName item)
      throws MediaPortalException, UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  /**{@inheritDoc}*/
  public MediaFormat getMediaFormatFor(ResourceName item)
      throws MediaPortalException, UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

/**
 * Prints [Hello, There], [This, is, a, test!] and [quoted string test, with, double quotes too];
 * the final '" pair opens and closes an empty group that yields nothing.
 */
public static void main(String[] args) {
  System.out.println(parseSearchString("Hello There"));
  System.out.println(parseSearchString("This\nis\fa\ttest!"));
  System.out.println(parseSearchString("'quoted string test' with \"double quotes too\" '\""));
}


  /**
   * Same key as getResourceName, so it is null whenever that is.
   */
  public ResourceName getObjectKey() {
    return this.getResourceName();
  }
}
