/*
 * Routes media portal calls to the portals of the registered providers. A call with one name asks
 * the provider registry for the portal that owns the name and delegates. A call with a collection
 * of names groups them by owning portal, calls each portal once with its group, and concatenates
 * the results. A search quotes each word, submits one SearchRunner per portal to a thread pool,
 * then waits on each result in turn, rethrowing the first failure as a MediaPortalException. The
 * pool exists only between startService and stopService, so searches need the service started.
 */
package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaCollection;
import com.solrotix.marcus.media.MediaContainer;
import com.solrotix.marcus.media.MediaElement;
import com.solrotix.marcus.media.MediaFragment;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.MediaPortal;
import com.solrotix.marcus.media.MediaPortalException;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.media.server.AbstractMediaPortalService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jboss.logging.Logger;

/**
 * The media portal over the portals of all registered providers: each call goes to the portal of
 * the provider that owns the names it is given, or to every provider's portal when it is given
 * none; a search runs on the portals side by side and its results are merged.
 */
public class RegistryMediaPortalService extends AbstractMediaPortalService implements RegistryMediaPortalServiceMBean {

   /**
    * Created in startService and shut down in stopService; null before start.
    */
   private ExecutorService searchers;

   protected void startService() throws Exception {
      super.startService();
      searchers = Executors.newCachedThreadPool();
   }

   protected void stopService() throws Exception {
      // shutdown lets searches already submitted finish but refuses new ones.
      searchers.shutdown();
      super.stopService();
   }

   public String getDisplayName() {
      return "Registry Media Portal";
   }

   public String getShortDisplayName() {
      return "Registry";
   }

   /** @return the portal of the provider that owns the name */
   private MediaPortal portal(ResourceName name) throws MediaPortalException {
      try {
         // Any failure, such as no provider for the name or a provider without a portal, becomes a
         // MediaPortalException.
         return providerRegistry().getMediaPortal(name);
      } catch (Exception e) {
         throw toMediaPortalException(e);
      }
   }

   /** @return the names grouped by the portal that owns them; every portal when names is null */
   private Map<MediaPortal, List<ResourceName>> portals(Collection<ResourceName> names) throws MediaPortalException {
      Map<MediaPortal, List<ResourceName>> portals = new LinkedHashMap<MediaPortal, List<ResourceName>>();
      // Null names means every portal, each mapped to a null list, which is the names argument
      // that portal then receives.
      if (names == null) {
         for (MediaPortal portal : providerRegistry().listMediaPortals()) {
            portals.put(portal, null);
         }
         return portals;
      }
      for (ResourceName name : names) {
         // Every name is resolved before any portal is called, so one unknown name fails the whole
         // call.
         MediaPortal portal = portal(name);
         // Names sharing a portal land in one list, so each portal is called once. Example: [a1,
         // b1, a2], with a1 and a2 on portal A, gives {A: [a1, a2], B: [b1]}, in the order portals
         // are first met.
         if (!portals.containsKey(portal)) {
            portals.put(portal, new ArrayList<ResourceName>());
         }
         portals.get(portal).add(name);
      }
      return portals;
   }

   public MediaCollection<MediaElement> list(Collection<ResourceName> contexts) throws MediaPortalException, SecurityException {
      MediaCollection<MediaElement> all = new MediaCollection<MediaElement>();
      for (Map.Entry<MediaPortal, List<ResourceName>> portal : portals(contexts).entrySet()) {
         // Results are concatenated in the grouping order; a failing portal aborts the whole
         // listing.
         all.addAll(portal.getKey().list(portal.getValue()).toCollection());
      }
      return all;
   }

   public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> contexts, ResourceName resourceName)
         throws MediaPortalException, SecurityException {
      MediaCollection<MediaItem> all = new MediaCollection<MediaItem>();
      for (Map.Entry<MediaPortal, List<ResourceName>> portal : portals(contexts).entrySet()) {
         all.addAll(portal.getKey().listInstancesOf(portal.getValue(), resourceName).toCollection());
      }
      return all;
   }

   public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> contexts, UMID umid) throws MediaPortalException {
      MediaCollection<MediaItem> all = new MediaCollection<MediaItem>();
      for (Map.Entry<MediaPortal, List<ResourceName>> portal : portals(contexts).entrySet()) {
         all.addAll(portal.getKey().listInstancesOf(portal.getValue(), umid).toCollection());
      }
      return all;
   }

   /** Runs one SearchRunner a portal and merges what they find. */
   protected MediaCollection<MediaItem> searchImpl(Collection<ResourceName> roots, List<String> words)
         throws MediaPortalException, SecurityException {
      StringBuilder search = new StringBuilder();
      for (String word : words) {
         // Each word is wrapped in double quotes and joined by single spaces: [red, car] gives
         // "red" "car" in quotes, and no words give an empty string.
         search.append(search.length() > 0 ? " \"" : "\"").append(word).append('"');
      }
      List<Future<MediaCollection<MediaItem>>> results = new ArrayList<Future<MediaCollection<MediaItem>>>();
      for (Map.Entry<MediaPortal, List<ResourceName>> portal : portals(roots).entrySet()) {
         // Every search is submitted before any is awaited, so the portals are searched
         // concurrently.
         results.add(searchers.submit(new SearchRunner(portal.getKey(), portal.getValue(), search.toString())));
      }
      MediaCollection<MediaItem> all = new MediaCollection<MediaItem>();
      for (Future<MediaCollection<MediaItem>> result : results) {
         try {
            // Waits in submission order with no timeout, so a slow first portal delays the merge
            // even if others are done.
            all.addAll(result.get().toCollection());
         } catch (Exception e) {
            // get wraps the runner's failure in an ExecutionException; its cause is unwrapped so
            // the real error is converted. Later futures are not waited on.
            throw toMediaPortalException(e.getCause() != null ? e.getCause() : e);
         }
      }
      return all;
   }

   public MediaElement lookup(ResourceName resourceName) throws MediaPortalException, SecurityException {
      return portal(resourceName).lookup(resourceName);
   }

   public boolean exists(ResourceName resourceName) throws SecurityException {
      try {
         // A name that cannot be resolved to a portal reads as not existing.
         return portal(resourceName).exists(resourceName);
      } catch (MediaPortalException e) {
         return false;
      }
   }

   public MediaElement delete(ResourceName node) throws MediaPortalException, UnsupportedOperationException, SecurityException {
      return portal(node).delete(node);
   }

   public boolean update(MediaElement element) throws MediaPortalException, UnsupportedOperationException, SecurityException {
      // Routed by the element's own resource name, while the create methods route by the location
      // they create in.
      return portal(element.getResourceName()).update(element);
   }

   public MediaItem create(MediaItem item, List<MediaPointer<ResourceName>> filter)
         throws MediaPortalException, UnsupportedOperationException, SecurityException {
      return portal(item.getLocation()).create(item, filter);
   }

   public MediaContainer create(MediaContainer container) throws MediaPortalException, UnsupportedOperationException, SecurityException {
      return portal(container.getLocation()).create(container);
   }

   public MediaCollection<MediaFragment<ResourceName>> getMediaFragments(ResourceName resourceName)
         throws MediaPortalException, UnsupportedOperationException {
      return portal(resourceName).getMediaFragments(resourceName);
   }

   public MediaFormat getMediaFormatFor(ResourceName resourceName) throws MediaPortalException, UnsupportedOperationException {
      return portal(resourceName).getMediaFormatFor(resourceName);
   }

   /** Searches one portal. */
   static class SearchRunner implements Callable<MediaCollection<MediaItem>> {
   
      private static Logger log = Logger.getLogger(RegistryMediaPortalService.SearchRunner.class);
   
      private MediaPortal portal;
   
      private String search;
   
      private Collection<ResourceName> names;
   
      public SearchRunner(MediaPortal portal, Collection<ResourceName> names, String search) {
         this.portal = portal;
         this.names = names;
         this.search = search;
      }
   
      @Override
      public MediaCollection<MediaItem> call() throws Exception {
         try {
            // The start time is taken only when info logging is on, the only case in which the
            // elapsed time is logged.
            long start = 0;
            if (log.isInfoEnabled()) {
               start = System.currentTimeMillis();
               log.info("Search executed for \"" + search + "\" on resources \"" + names + "\".");
            }
            MediaCollection<MediaItem> items = portal.search(names, search);
            if (log.isInfoEnabled()) {
               log.info("Search executed for \"" + search + "\" on resources \"" + names + "\" - took " + (System.currentTimeMillis() - start) + "millis.");
            }
            return items;
         } catch (Exception ex) {
            // Logged with the portal's resource name, then rethrown so searchImpl receives it
            // through the future.
            log.warn("Exception while searching \"" + portal.getResourceName() + "\" - " + ex.getMessage(), ex);
            throw ex;
         }
      }
   
   }
}
