/*
 * Runs one pass of remote calls against a server and prints each result. It queries the locator
 * over EJB, repeats similar queries plus a search over SOAP, creates and deletes an asset,
 * promotes an item to an asset and unregisters that instance, and finally calls a method on the
 * video server through the proxy bean. EJB calls share one JNDI context at the given host and
 * port. SOAP calls fetch WSDLs under /marcus/ on the same host at the web port.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ejb.LocatorRemote;
import com.solrotix.marcus.locator.ejb.LocatorWS;
import com.solrotix.marcus.locator.remoting.ejb.RemoteResourceReferenceEJBProxy;
import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaAssetImpl;
import com.solrotix.marcus.media.MediaItemImpl;
import com.solrotix.marcus.media.MediaPortal;
import com.solrotix.marcus.media.ejb.MediaDirectoryWS;
import com.solrotix.marcus.media.ejb.MediaManagementRemote;
import com.solrotix.marcus.media.ejb.MediaManagementWS;

import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * Example remote client of the session beans: the locator, the media directory and media
 * management over EJB (JNDI and the JRMP invoker) and over SOAP, and a call on a located device
 * through the remote resource reference bean.
 *
 *   RemoteClient [-s host:port] [-w web service port]
 */
public class RemoteClient
{
    public static void main(String[] args) throws Throwable
    {
        String server = "127.0.0.1:1099";
        String webPort = "8380";
        // Arguments other than -s and -w are ignored; each of those two takes the next argument as
        // its value.
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-s"))
            {
                server = args[++i];
            }
            else if (args[i].equals("-w"))
            {
                webPort = args[++i];
            }
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.PROVIDER_URL, "jnp://" + server);
        Context context = new InitialContext(env);
        ResourceName clips = new ResourceName("example.clips:type=Provider,name=clips");
        ResourceName files = new ResourceName("example.clips:type=MediaPortal,name=files");
        // The web base reuses the host part of server, so h:1099 with port 8380 gives h at port
        // 8380 under /marcus/. server must contain a colon, or indexOf returns -1 and substring
        // throws.
        String web = "http://" + server.substring(0, server.indexOf(':')) + ":" + webPort + "/marcus/";

        LocatorRemote locator = (LocatorRemote) context.lookup("LocatorBean/remote");
        System.out.println("EJB domains: " + locator.listDomains() + ", groups: " + locator.listGroups());
        System.out.println("EJB children of " + clips + ": " + locator.children(clips));
        System.out.println("EJB ancestors of " + files + ": " + locator.ancestors(files));
        // The located entry's object reference is used directly as a MediaPortal.
        MediaPortal portal = (MediaPortal) locator.lookup(files).getObjectReference();
        System.out.println("EJB portal " + files + " holds " + portal.list().size() + " items");
        try
        {
            // A name the locator has no provider for; a NameNotFoundException raised here has its
            // message printed.
            locator.lookup(new ResourceName("nothing.here:type=Provider,name=x"));
        }
        catch (com.solrotix.marcus.locator.NameNotFoundException e)
        {
            System.out.println("EJB unknown name: " + e.getMessage());
        }

        // Service.create reads the WSDL at that URL, and getPort builds a proxy for the interface.
        LocatorWS locatorWS = Service.create(new URL(web + "LocatorBeanService?wsdl"),
            new QName(LocatorWS.NAMESPACE, "LocatorBeanService")).getPort(LocatorWS.class);
        // Over SOAP the children are filtered by the pattern example.clips:*, and only their count
        // is printed.
        System.out.println("SOAP domains: " + locatorWS.listDomains() + ", children of " + clips + ": "
            + locatorWS.children(clips, new ResourceName("example.clips:*")).size());

        MediaDirectoryWS directoryWS = Service.create(new URL(web + "MediaDirectoryBeanService?wsdl"),
            new QName(MediaDirectoryWS.NAMESPACE, "MediaDirectoryBeanService")).getPort(MediaDirectoryWS.class);
        System.out.println("SOAP search goal: " + directoryWS.searchItems(Collections.singletonList(files), "goal").size() + " items");

        MediaManagementRemote management = (MediaManagementRemote) context.lookup("MediaManagementBean/remote");
        MediaAssetImpl draft = new MediaAssetImpl();
        draft.setTitle("Remote client's asset");
        // The asset is deleted by its UMID right after creation, and the deleted asset's title is
        // printed.
        MediaAsset asset = management.create(draft);
        System.out.println("EJB created asset " + asset.getUMID() + ", deleted " + management.delete(asset.getUMID()).getTitle());
        MediaItemImpl item = new MediaItemImpl();
        // Only the resource name is set, naming interview.mxf by its path key.
        item.setResourceName(new ResourceName("example.clips:type=MediaItem,path=interview.mxf"));
        MediaManagementWS managementWS = Service.create(new URL(web + "MediaManagementBeanService?wsdl"),
            new QName(MediaDirectoryWS.NAMESPACE, "MediaManagementBeanService")).getPort(MediaManagementWS.class);
        MediaAsset promoted = managementWS.promoteItem(item);
        System.out.println("SOAP promoted " + item.getResourceName() + " to asset " + promoted.getUMID());
        // Unregisters the item as an instance of the promoted asset.
        managementWS.unregisterInstance(promoted.getUMID(), item.getResourceName());

        RemoteResourceReferenceEJBProxy proxy = (RemoteResourceReferenceEJBProxy) context.lookup("RemoteResourceReferenceEJBProxyBean/remote");
        ResourceName vs1 = new ResourceName("example.clips:type=AudioVideoDevice,name=vs1");
        // Through the locator MBean, invokes isAcquired on vs1 with no arguments: null arguments
        // and an empty array of types.
        System.out.println("EJB proxy: " + vs1 + " acquired? "
            + proxy.invoke(new ObjectName("marcus:service=Locator"), vs1, "isAcquired", null, new Class<?>[0]));
    }
}
