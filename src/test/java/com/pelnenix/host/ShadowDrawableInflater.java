/*
 * A Robolectric shadow that replaces DrawableInflater's constructor. The Resources argument is
 * passed on unchanged, while the given class loader is swapped for the one that loaded
 * DrawableInflater itself. It takes effect only where the shadow is listed in Robolectric's
 * configuration.
 */
package com.pelnenix.host;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Lets drawables named by class (the framework's progress spinners) inflate under Robolectric for
 * Resources made with the public constructor (the event theme's ResourceProxy): such Resources
 * load classes with the system class loader, which on a phone holds the framework but here is the
 * test JVM's, outside Robolectric's sandbox. The inflater takes the framework's loader instead.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @RealObject
    private DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources resources, ClassLoader classLoader) {
        // invokeConstructor runs the framework's own constructor on the real object, so the rest
        // of the inflater's behaviour stays the framework's.
        Shadow.invokeConstructor(DrawableInflater.class, realInflater, ClassParameter.from(Resources.class, resources),
                ClassParameter.from(ClassLoader.class, DrawableInflater.class.getClassLoader()));
    }
}
