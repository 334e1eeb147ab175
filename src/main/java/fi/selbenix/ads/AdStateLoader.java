/*
 * Rebuilds the saved ad catalogue on its own handler thread. The disk mapper supplies one
 * Properties per container path, mapping identifiers to URL strings. Each entry becomes an Ad
 * marked EXISTS or DELETED by checking its directory, and the mapper drops entries for missing ads
 * and containers. The nested map, container path to identifier to Ad, goes to the completion
 * handler on the background thread.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AdStateLoader {

    /**
     * Receives the result on the loader's background thread, not the main thread.
     */
    public interface LoadCompletionHandler {
        void loadingCompleted( Map<String, Map<String, Ad>> allAdContainers );
    }

    private final AdManager    mAdManager;
    private final AdDiskMapper mAdDiskMapper;
    private final Handler      mBackgroundThreadHandler;

    public AdStateLoader( AdManager adManager, AdDiskMapper adDiskMapper ){
        HandlerThread handlerThread = new HandlerThread( "fi.selbenix.ads.AdStates" );
        handlerThread.start();
        mBackgroundThreadHandler = new Handler( handlerThread.getLooper() );
        mAdManager = adManager;
        mAdDiskMapper = adDiskMapper;
    }

    /**
     * Entries whose URL string fails to parse are logged and skipped. A container whose entries
     * all fail still appears, with an empty map.
     */
    private Map<String, Map<String, Ad>> createAds( Map<String, Properties> propertiesMap ){
        Assertions.assertNotMainThread();
        Map<String, Map<String, Ad>> allContainers = new HashMap<>();
        for( String containerPath : propertiesMap.keySet() ){
            Properties properties = propertiesMap.get( containerPath );
            Map<String, Ad> container = new HashMap<>();
            for( Enumeration<?> names = properties.propertyNames(); names.hasMoreElements(); ){
                String identifier = (String) names.nextElement();
                String urlString = properties.getProperty( identifier );
                URL url;
                Ad ad;
                try {
                    url = new URL( urlString );
                    ad = new Ad( identifier, url, new File( containerPath ), mAdManager );
                } catch( MalformedURLException malformedURLException ){
                    Log.error( malformedURLException );
                    continue;
                }
                container.put( identifier, ad );
            }
            allContainers.put( containerPath, container );
        }
        return allContainers;
    }

    /**
     * Ads missing on disk stay in the returned map as DELETED but are removed from the mapper. The
     * container check runs once per ad, so empty containers are never checked.
     */
    private Map<String, Map<String, Ad>> verifyAds( Map<String, Properties> propertiesMap ){
        Assertions.assertNotMainThread();
        Map<String, Map<String, Ad>> ads = createAds( propertiesMap );
        for( String containerPath : ads.keySet() ){
            Map<String, Ad> adMap = ads.get( containerPath );
            for( String identifier : adMap.keySet() ){
                Ad ad = adMap.get( identifier );
                File adDir = new File( ad.getContainerDir(), ad.getIdentifier() );
                if( adDir.exists() ){
                    ad.setState( Ad.State.EXISTS );
                } else {
                    ad.setState( Ad.State.DELETED );
                    mAdDiskMapper.remove( ad.getIdentifier(), ad.getContainerDir() );
                }
                if( !ad.getContainerDir().exists() ){
                    mAdDiskMapper.remove( ad.getContainerDir() );
                }
            }
        }
        return ads;
    }

     /**
      * Must be called on the main thread. Each call queues a task that lowers the handler thread's
      * priority before loading.
      */
     public void loadState( final File baseDir, final LoadCompletionHandler loadCompletionHandler ){
        Assertions.assertMainThread();
        mBackgroundThreadHandler.post( new Runnable(){
            @Override
            public void run(){
                android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND );
                Map<String, Properties> map = mAdDiskMapper.loadContainers( baseDir );
                Map<String, Map<String, Ad>> ads = verifyAds( map );
                loadCompletionHandler.loadingCompleted( ads );
            }
        } );
    }
}
