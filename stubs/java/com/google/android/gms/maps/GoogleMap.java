/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (not served here). It draws no
 * base map of any type: it keeps the camera, markers and tile overlays, asks each overlay's
 * TileProvider for the tiles in view at the camera's zoom (rounded down) whenever the camera or
 * the view's size changes, draws those tiles and the markers into its view, moves the camera on
 * a drag and tells the camera change listener after each move.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {

    /** No base map, only overlays and markers. */
    public static final int MAP_TYPE_NONE = 0;

    /**
     * Told the camera position after each camera move, on the main thread.
     */
    /** Told of a tap on a marker; true when it handled the tap. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told of a tap on the map away from the markers. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    /** Size in pixels of the dot drawn for a marker without an icon. */
    private static final float DOT_SIZE = 24;

    /** The images of one overlay's tiles in view, by "zoom/x/y". */
    private static final class OverlayTiles {
        final TileProvider provider;
        Map<String, TileImage> shown = new HashMap<String, TileImage>();

        OverlayTiles(TileProvider provider) {
            this.provider = provider;
        }
    }

    private static final class TileImage {
        final int x;
        final int y;
        /** Null for TileProvider.NO_TILE. */
        final Bitmap bitmap;

        TileImage(int x, int y, Bitmap bitmap) {
            this.x = x;
            this.y = y;
            this.bitmap = bitmap;
        }
    }

    private final Surface view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Map<TileOverlay, OverlayTiles> tileOverlays =
            new LinkedHashMap<TileOverlay, OverlayTiles>();
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<Marker, MarkerOptions>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap(Surface view) {
        this.view = view;
        dotPaint.setColor(Color.RED);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The stand-in draws no base map of any type, so this changes nothing.
     */
    public void setMapType(int type) {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The projection of the current camera position onto the view.
     */
    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    /**
     * Moves the camera (zoom kept between 2 and 21), loads the tiles now in view and then tells
     * the camera change listener.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera);
        camera = CameraPosition.fromLatLngZoom(next.target,
                Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
        loadTiles();
        final CameraPosition position = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    /**
     * Moves the camera at once, as moveCamera does; the stand-in does not animate.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /**
     * Adds an overlay drawn from the options' tile provider and loads its tiles in view.
     */
    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(tileOverlays, view);
        tileOverlays.put(overlay, new OverlayTiles(options.getTileProvider()));
        loadTiles();
        return overlay;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.put(marker, options);
        view.invalidate();
        return marker;
    }

    /**
     * Asks each overlay's provider for the tiles in view that it has not given yet (a null tile
     * is asked for again next time), drops the tiles out of view and redraws.
     */
    void loadTiles() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width > 0 && height > 0) {
            Projection projection = getProjection();
            int zoom = (int) camera.zoom;
            int count = 1 << zoom;
            double tileSize = projection.worldSize / count;
            // Tile columns are clamped to a single copy of the world, so nothing is drawn past 180
            // degrees east or west in this stub, whereas the library repeats the world sideways.
            int firstX = Math.max(0, (int) Math.floor(projection.left / tileSize));
            int lastX = Math.min(count - 1,
                    (int) Math.floor((projection.left + width) / tileSize));
            int firstY = Math.max(0, (int) Math.floor(projection.top / tileSize));
            int lastY = Math.min(count - 1,
                    (int) Math.floor((projection.top + height) / tileSize));
            for (OverlayTiles overlay : tileOverlays.values()) {
                Map<String, TileImage> shown = new HashMap<String, TileImage>();
                for (int x = firstX; x <= lastX; x++) {
                    for (int y = firstY; y <= lastY; y++) {
                        String key = zoom + "/" + x + "/" + y;
                        TileImage image = overlay.shown.get(key);
                        if (image == null) {
                            // getTile runs here on the calling thread, one tile after another,
                            // whereas the library calls tile providers from its own background
                            // threads.
                            Tile tile = overlay.provider.getTile(x, y, zoom);
                            if (tile == null) {
                                continue;
                            }
                            Bitmap bitmap = tile.data == null ? null
                                    : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                            image = new TileImage(x, y, bitmap);
                        }
                        shown.put(key, image);
                    }
                }
                overlay.shown = shown;
            }
        }
        view.invalidate();
    }

    /**
     * Draws the loaded tiles of each overlay, then the markers.
     */
    void draw(Canvas canvas) {
        Projection projection = getProjection();
        double tileSize = projection.worldSize / (1 << (int) camera.zoom);
        for (OverlayTiles overlay : tileOverlays.values()) {
            for (TileImage image : overlay.shown.values()) {
                if (image.bitmap != null) {
                    float left = (float) (image.x * tileSize - projection.left);
                    float top = (float) (image.y * tileSize - projection.top);
                    canvas.drawBitmap(image.bitmap, null, new RectF(left, top,
                            left + (float) tileSize, top + (float) tileSize), null);
                }
            }
        }
        for (MarkerOptions options : markers.values()) {
            Bitmap icon = icon(options);
            RectF rect = markerRect(options, projection);
            if (icon != null) {
                canvas.drawBitmap(icon, null, rect, null);
            } else {
                // A marker without an icon is drawn as a red dot in this stub, not as the
                // library's default pin.
                canvas.drawOval(rect, dotPaint);
            }
        }
    }

    private Bitmap icon(MarkerOptions options) {
        return options.getIcon() == null ? null : options.getIcon().getBitmap(view.getResources());
    }

    /** Where a marker is drawn on the view. */
    private RectF markerRect(MarkerOptions options, Projection projection) {
        Bitmap icon = icon(options);
        float width = icon == null ? DOT_SIZE : icon.getWidth();
        float height = icon == null ? DOT_SIZE : icon.getHeight();
        Point point = projection.toScreenLocation(options.getPosition());
        float left = point.x - options.getAnchorU() * width;
        float top = point.y - options.getAnchorV() * height;
        return new RectF(left, top, left + width, top + height);
    }

    /** A tap: the topmost marker drawn there gets it, else the map. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Map.Entry<Marker, MarkerOptions> marker : markers.entrySet()) {
            if (markerRect(marker.getValue(), projection).contains(x, y)) {
                hit = marker.getKey();
            }
        }
        if (hit != null && onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(hit)) {
            return;
        }
        // In this stub the map click listener is also told when a marker was hit but no listener
        // handled it. The library does not report a map click in that case: it centres on the
        // marker and opens its info window.
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /**
     * This stand-in's own: the view a map draws into. A drag moves the camera with the finger.
     */
    static final class Surface extends View {

        final GoogleMap map = new GoogleMap(this);
        private final int touchSlop;
        private float lastX;
        private float lastY;
        private boolean dragging;

        Surface(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            map.loadTiles();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            map.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragging) {
                map.tap(event.getX(), event.getY());
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                int dx = Math.round(lastX - event.getX());
                int dy = Math.round(lastY - event.getY());
                if (dragging || Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    Point centre = new Point(getWidth() / 2 + dx, getHeight() / 2 + dy);
                    map.moveCamera(CameraUpdateFactory.newLatLng(
                            map.getProjection().fromScreenLocation(centre)));
                    lastX -= dx;
                    lastY -= dy;
                }
            }
            return true;
        }
    }
}
