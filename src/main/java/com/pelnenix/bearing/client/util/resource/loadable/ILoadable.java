package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Use this class in resource lookups for generic loading.
 */
public interface ILoadable
{
   /**
    * Whether this asset has at least some content (aka real or bundled or fallback)
    */
   boolean exists();
   String getAssetPath();
   String getAssetUrl();
   /**
    * If you want to use a native icon instead:
    */
   int getId();

   boolean isBundled();

   /**
    * in case this loadable should be treated special, it is an ICON, in which case the caller is responsible for caching elsewhere
    */
   boolean isIcon();

   boolean isAnimated();

   boolean isTintable();

   int getThemedTintColor();

   boolean isTinted();

   void setThemedTintColor(int color);


   /**
    * The cached image is 'dirty'. Delete it.
    */
   void invalidate();

   /**
    * Load lifecycle hooks; the flag says whether the load serves the item screen.
    */
   void didStartLoad(boolean isOnItemScreen);
   void didFinishLoad(boolean isOnItemScreen);
   void didFailLoad(boolean isOnItemScreen);

}
