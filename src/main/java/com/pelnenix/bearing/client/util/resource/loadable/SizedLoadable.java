/*
 * PendingLoadable that can carry a target width and height plus a LoadableListener. The start,
 * finish and fail load events are passed to that listener with this loadable, and the
 * isOnItemScreen flag is ignored.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.graphics.Rect;

public class SizedLoadable extends PendingLoadable
{
   private static final String TAG = SizedLoadable.class.getSimpleName();

   Rect size = null;
   LoadableListener _callback = null;

   public SizedLoadable(ILoadable real, ILoadable fallback)
   {
      super(real, fallback);
   }

   public SizedLoadable(ILoadable real, ILoadable fallback, int width, int height)
   {
      this(real, fallback);
      setSize(width, height);
   }

   public void setSize(int w, int h)
   {
      // The rectangle starts at the origin, so width() and height() return w and h unchanged.
      size = new Rect(0, 0, w, h);
   }

   public int getHeight()
   {
      // With no size set, both the width and the height read as 0.
      return size == null ? 0 : size.height();
   }

   public int getWidth()
   {
      return size == null ? 0 : size.width();
   }
   
   public void setLoadableCallBack(LoadableListener listener)
   {
      this._callback = listener;
   }
   
   public LoadableListener getLoadableCallBack()
   {
      return this._callback;         
   }

   @Override
   public void didStartLoad(boolean isOnItemScreen)
   {
      // With no listener set, load events are dropped.
      if(getLoadableCallBack() != null)
      {
         getLoadableCallBack().didStartLoading(this);
      }
   }

   @Override
   public void didFinishLoad(boolean isOnItemScreen)
   {
      if(getLoadableCallBack() != null)
      {
         getLoadableCallBack().didFinishLoading(this);
      }
   }

   @Override
   public void didFailLoad(boolean isOnItemScreen)
   {
      if(getLoadableCallBack() != null)
      {
         getLoadableCallBack().didFailLoading(this);
      }
   }

   @Override
   public boolean isTintable()
   {
      // Tintable only when the inherited themed loadable exists and is itself tintable.
      return _themed != null && _themed.isTintable();
   }
}
