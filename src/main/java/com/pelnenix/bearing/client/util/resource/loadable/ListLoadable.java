/*
 * Loadable for list thumbnails that works out a local storage path from the image URL when no path
 * is given. The path goes under the selected event's thumbnails folder, under an app-wide
 * thumbnails folder for the APP context, or in the app cache directory. Instances are icons by
 * default and never bundled, and two of them are equal when their paths and URLs match.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.StringUtility;

import java.io.File;

public class ListLoadable extends ThemedLoadable
{
   boolean isIcon = true;
   boolean useCacheDir = false;

   public ListLoadable(String url)
   {
      // Without a context the loadable is stored under the selected event.
      this(url, DBContextType.EVENT);
   }

   public ListLoadable(String path, String url)
   {
      this(path, url, DBContextType.EVENT);
   }

   public ListLoadable(String url, DBContextType dbContext)
   {
      // The path is built by a static helper because it must be ready before the superclass
      // constructor runs.
      super(initAssetPath(url, dbContext));
      setAssetUrl(url);
      setBundled(false);
   }

   public ListLoadable(String path, String url, DBContextType dbContext)
   {
      this(path, url, dbContext, false);
   }

   public ListLoadable(String path, String url, DBContextType dbContext, boolean useCacheDir)
   {
      super(path);
      this.useCacheDir = useCacheDir;
      // A non-empty path is kept as given; only a null or empty one is built from the URL.
      if(TextUtils.isEmpty(path))
      {
         if(useCacheDir)
         {
            setAssetPath(initCachePath(url));
            // Cache trimming runs only when such a loadable is created: once the cache folder's
            // size from getFolderSize exceeds 100000, deleteOldest is called a single time.
            ensureMaxCacheSize();
         }
         else
         {
            setAssetPath(initAssetPath(url, dbContext));
         }
      }
      setAssetUrl(url);
      setBundled(false);
   }

   private void ensureMaxCacheSize()
   {
      File cacheDir = ApplicationDelegate.getContext().getCacheDir();
      if(cacheDir != null && FilesystemUtil.getFolderSize(cacheDir) > 100000L)
      {
         FilesystemUtil.deleteOldest(cacheDir);
      }
   }

   public void setIcon(boolean useIcon)
   {
      isIcon = useIcon;
   }

   @Override
   public boolean isIcon()
   {
      return isIcon;
   }

   @Override
   public String getAssetPath()
   {
      // In cache mode the stored relative path is resolved against the app cache directory on
      // every call, so it tracks that directory instead of the constructor's path.
      return useCacheDir ? (ApplicationDelegate.getContext().getCacheDir().getAbsolutePath() + "/" + relPath) : super.getAssetPath();
   }

   @Override
   public boolean equals(Object o)
   {
      boolean eq;
      if(o instanceof ListLoadable)
      {
         ListLoadable other = (ListLoadable)o;
         // The path and the URL may each be null here; null values compare equal only to null.
         eq = TextUtils.equals(other.getAssetPath(), getAssetPath())
            && TextUtils.equals(other.getAssetUrl(), getAssetUrl());
      }
      else
      {
         // Anything other than a ListLoadable is compared with the superclass's equality.
         eq = super.equals(o);
      }
      return eq;
   }

   static String initAssetPath(String url, DBContextType dbContextType)
   {
      // Every context other than APP, including null, uses the event path.
      return DBContextType.APP == dbContextType ? initAppPath(url) : initEventPath(url);
   }

   static String initCachePath(String url)
   {
      return FilesystemUtil.sanitizeWebPath(url);
   }

   static String initEventPath(String url)
   {
      // The event oid is read when the path is built, e.g. oid 42 gives "events/42/thumbnails/"
      // plus the sanitized URL; a null or empty URL gives a null path.
      return StringUtility.isNullOrEmpty(url) ? null : String.format("events/%s/thumbnails/", Event.getSelectedEventOid()) + FilesystemUtil.sanitizeWebPath(url);
   }


   static String initAppPath(String url)
   {
      return StringUtility.isNullOrEmpty(url) ? null : "thumbnails/" + FilesystemUtil.sanitizeWebPath(url);
   }


}
