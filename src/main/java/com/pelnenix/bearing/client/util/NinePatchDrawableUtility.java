/*
 * Recolours tab-background nine-patch resources to a single colour and gathers them into a
 * state-list drawable. getTabStateListDrawable sends each of four resources through
 * changeTabNinePatchColor. That method decodes the resource as a mutable bitmap and replaces
 * pixels that exactly match three fixed ARGB values with the target colour at scaled alpha. It
 * then wraps the bitmap with its own nine-patch chunk.
 */
package com.pelnenix.bearing.client.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import com.pelnenix.bearing.R;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

public class NinePatchDrawableUtility {
	private Resources resources;

	public NinePatchDrawableUtility(Resources res) {
		resources = res;
	}

	public StateListDrawable getTabStateListDrawable(int selectedTabTextColor) {
		StateListDrawable states = new StateListDrawable();
		// States are matched first-to-last, so pressed wins over focused and selected, and the
		// empty default set must stay last.
		states.addState(new int[] { android.R.attr.state_pressed } , changeTabNinePatchColor(resources, R.drawable.cc_tab_selected_pressed_holo, selectedTabTextColor));
		states.addState(new int[] { android.R.attr.state_focused } , changeTabNinePatchColor(resources, R.drawable.cc_tab_selected_focused_holo, selectedTabTextColor));
		states.addState(new int[] { android.R.attr.state_selected } , changeTabNinePatchColor(resources, R.drawable.cc_tab_selected_holo, selectedTabTextColor));
		states.addState(new int[] { } , changeTabNinePatchColor(resources, R.drawable.cc_tab_unselected_holo, selectedTabTextColor));
		return states;
	}

	public NinePatchDrawable changeTabNinePatchColor(Resources res, int drawable, int color) {

		int a2 = Color.alpha(color);
		int r2 = Color.red(color);
		int g2 = Color.green(color);
		int b2 = Color.blue(color);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A mutable bitmap is required because setPixel on an immutable bitmap throws
		// IllegalStateException.
		options.inMutable = true;

		Bitmap originalBitmap = BitmapFactoryInstrumentation.decodeResource(res, drawable, options);

		// Every pixel is read one by one, so the cost grows with width × height for each of the
		// four decoded resources.
		for (int x = 0; x < originalBitmap.getWidth(); x++) {
			for (int y = 0; y < originalBitmap.getHeight(); y++) {
				int pixel = originalBitmap.getPixel(x, y);

				// Only exact matches are recoloured, and every other pixel is left as decoded. For
				// a target alpha of 255, this branch gives (int)127.5 = 127 and the next gives
				// 229.
				if (pixel == -2122745479) { // 0x81797979
					originalBitmap.setPixel(x, y, Color.argb((int)(0.5 * a2), r2, g2, b2));
				}
				else if (pixel == 1417247097) { // 0x54797979
					originalBitmap.setPixel(x, y, Color.argb((int)(0.9 * a2), r2, g2, b2));
				}
				else if (pixel == -8882056) { // 0xFF787878
					originalBitmap.setPixel(x, y, color); // No change to opacity.

				}
			}
		}

		// The chunk comes from the decoded resource, so the stretch regions are kept. The empty
		// Rect gives zero padding.
		return new NinePatchDrawable(res, originalBitmap, originalBitmap.getNinePatchChunk(), new Rect(), null);
	}
}
