package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaCollection;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaPortal;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.jboss.logging.Logger;

class SearchRunner implements Callable<MediaCollection<MediaItem>> {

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
         log.warn("Exception while searching \"" + portal.getResourceName() + "\" - " + ex.getMessage(), ex);
         throw ex;
      }
   }

}
