/*
 * Base for ILoadable implementations that splits the subclass's asset path into a directory and a
 * file name, and marks an asset as animated from its URL. It also deletes the cached file on
 * invalidate. It holds the fallback and tint flags, with the tint color starting at MIDDLE_GRAY.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.io.File;

public abstract class BaseLoadable implements ILoadable
{
   private static final String TAG = BaseLoadable.class.getSimpleName();

   private boolean isFallback;
   private boolean isTinted;
   private int themedTintColor = DrawableTintingUtil.MIDDLE_GRAY;

   public BaseLoadable()
   {
   }

   @Override
   public void invalidate()
   {
      String imagePath = getAssetPath();
      // A null or empty path means there is nothing to delete; a failed delete is only logged as a
      // warning.
      if(!TextUtils.isEmpty(imagePath))
      {
         File f = new File(getAssetPath());
         if(f.exists())
         {
            CCLogger.verbose(TAG, "invalidate: ", "deleted icon at " + getAssetPath());
            if(!f.delete())
               CCLogger.warn(TAG, "invalidate", String.format("Failed to delete asset at path %s", getAssetPath()));
         }
      }
   }

   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      sb.append("path=").append(getAssetPath());
      sb.append(" url=").append(getAssetUrl());
      sb.append("}");

      // getClass() prints as "class " followed by the full class name, ahead of the braces.
      return this.getClass() + " " + sb.toString();
   }

   public String getAssetBasePath()
   {
      String path = getAssetPath();
      String base;
      if(path == null)
      {
         base = null;
      }
      else
      {
         // The base keeps the trailing slash, e.g. "thumbnails/a.png" gives "thumbnails/", and a
         // path with no slash gives "".
         int index = path.lastIndexOf("/");
         base = index >= 0 ? path.substring(0, index + 1) : "";
      }
      return base;
   }

   public String getAssetName()
   {
      String path = getAssetPath();
      String name;
      if(path == null)
      {
         name = null;
      }
      else if("".equals(path.trim()))
      {
         name = "";
      }
      else
      {
         String base = getAssetBasePath();
         // The name is whatever follows the base, e.g. "thumbnails/a.png" gives "a.png"; a path
         // ending in "/" gives "".
         name = path.length() > base.length() ? path.substring(base.length()) : "";
      }
      return name;
   }

   public boolean isAnimated()
   {
      if(!TextUtils.isEmpty(getAssetUrl()))
      {
         // Only the URL is checked, and only an all-lowercase or all-uppercase ".gif" ending
         // counts, so ".Gif" is not animated.
         if(getAssetUrl().endsWith(".gif") || getAssetUrl().endsWith(".GIF"))
         {
            return true;
         }
      }
      return false;
   }

   public boolean isTintable()
   {
      return false;
   }

   public int getThemedTintColor()
   {
      return themedTintColor;
   }

   public void setThemedTintColor(int themedTintColor)
   {
      // Setting a color also marks the loadable tinted; nothing in this class clears that flag.
      this.isTinted = true;
      this.themedTintColor = themedTintColor;
   }

   public boolean isFallback()
   {
      return isFallback;
   }

   public void setIsFallback(boolean fallback)
   {
      this.isFallback = fallback;
   }

   public boolean isTinted()
   {
      return this.isTinted;
   }
}
