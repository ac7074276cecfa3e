/*
 * Wraps the base bitmap handler so that list items get the default loadable's drawable while
 * loading is paused or when the requested load returns null. Each provider added is given this
 * handler as its callback. getDefaultBitmap picks a bitmap from a PendingLoadable's fallback when
 * it has one; otherwise it decodes the default loadable's resource id and keeps that bitmap in
 * _defaultBitmap until close. The pause flag is an AtomicBoolean, so it can be set and read from
 * different threads without locking.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ListBitmapHandler extends BitmapHandler implements IProviderCallback
{
   private static final String TAG = ListBitmapHandler.class.getSimpleName();

   /**
    * Decoded default resource bitmap, filled lazily by getDefaultBitmap and reused until close
    * clears it.
    */
   Bitmap _defaultBitmap;

   /**
    * While true, both load overloads skip the requested loadable and return the default loadable's
    * drawable.
    */
   AtomicBoolean _paused = new AtomicBoolean();

   public ListBitmapHandler(ResLoadable defaultLoadable)
   {
      super(defaultLoadable);
   }

   public void setPaused(boolean b)
   {
      _paused.set(b);
   }

   public boolean isPaused()
   {
      return _paused.get();
   }

   @Override
   public void addProvider(ILoadableProvider provider)
   {
      super.addProvider(provider);
      // The base class takes the provider first, then this handler is registered as the provider's
      // callback.
      provider.setCallback(this);
   }

   @Override
   public Drawable load(ILoadable loadable, View v, IDrawableProcessor processor)
   {
      // A null processor is replaced before branching, so the default loadable is drawn with the
      // same processor as the requested one.
      if(processor == null)
      {
         processor = getDefaultProcessor();
      }
      Drawable loaded;
      if(_paused.get())
      {
         loaded = super.load(getDefault(), processor);
      }
      else
      {
         loaded = super.load(loadable, v, processor);
         // A null result from the base load falls back to the default loadable, though that load
         // can also return null.
         if(loaded == null)
         {
            loaded = super.load(getDefault(), processor);
         }
      }
      return loaded;
   }

   @Override
   public Drawable load(ILoadable loadable, IDrawableProcessor processor)
   {
      Drawable loaded;
      if(processor == null)
      {
         processor = getDefaultProcessor();
      }
      if(_paused.get())
      {
         // return a default while paused
         loaded = super.load(getDefault(), processor);
      }
      else
      {
         loaded = super.load(loadable, processor);
         if(loaded == null)
         {
            loaded = super.load(getDefault(), processor);
         }
      }
      return loaded;
   }

   @Override
   public void close() throws IOException
   {
      super.close();
      // Dropping the reference makes the next getDefaultBitmap call decode the default resource
      // again.
      _defaultBitmap = null;
   }

   @Override
   public Bitmap getDefaultBitmap(Context context, ILoadable defaultLoadable)
   {
      // Stays 0 unless a fallback or default loadable supplies a resource id.
      int fallbackId = 0;

      // Only a PendingLoadable default gets fallback handling; any other default goes straight to
      // the cached default decode.
      if(defaultLoadable instanceof PendingLoadable)
      {
         ILoadable fallback = ((PendingLoadable)defaultLoadable).getFallback();
         if(fallback instanceof ResLoadable)
         {
            fallbackId = ((PendingLoadable)defaultLoadable).getFallback().getId();
            // A positive fallback id is decoded on every call and not cached; an id of 0 or less
            // falls through to the default decode below.
            if(fallbackId > 0)
            {
               try
               {
                  return BitmapFactoryInstrumentation.decodeResource(context.getResources(), fallbackId);
               }
               catch(OutOfMemoryError oe)
               {
                  CCLogger.error(TAG, "getDefaultBitmap decode ResLoadable fallbackId = " + fallbackId, " Skipping decode resource - out of memory.", oe);
                  // After an OutOfMemoryError, the error is logged, a garbage collection is
                  // requested and the method returns null.
                  System.gc();
               }
               return null;
            }
         }
         // if its not a resloadable, do a normal load with no default
         else
         {
            // A fallback that is not a ResLoadable goes through this class's own load with the
            // default processor, so while paused it yields the default drawable instead; only a
            // BitmapDrawable result gives a bitmap.
            if(fallback == null || !fallback.exists())
            {
               return null;
            }
            Drawable drawable = load(fallback, null);
            if(!(drawable instanceof BitmapDrawable))
            {
               return null;
            }
            BitmapDrawable bitmapDrawable = (BitmapDrawable)load(fallback, null);
            if(bitmapDrawable != null)
            {
               return bitmapDrawable.getBitmap();
            }
         }
      }
      if(getDefault() != null)
      {
         fallbackId = getDefault().getId();
      }
      // Decoded once and reused; if decoding runs out of memory the field stays null, so the next
      // call tries again.
      if(_defaultBitmap == null)
      {
         try
         {
            _defaultBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), fallbackId);
         }
         catch(OutOfMemoryError oe)
         {
            CCLogger.error(TAG, "getDefaultBitmap decode defaultBitmap fallbackId = " + fallbackId, "Skipping decode resource - out of memory.", oe);
            System.gc();
            _defaultBitmap = null;
         }

      }
      return _defaultBitmap;
   }
}
