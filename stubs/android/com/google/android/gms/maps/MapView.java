/*
 * Stand-in for Google Maps' MapView: a plain view without tiles that draws the map's polylines and
 * markers where the camera puts them, and answers getMapAsync with its GoogleMap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * Extends a plain View, whereas Google Maps' MapView is a FrameLayout.
 */
public class MapView extends View {

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE0));
    }

    /**
     * Does nothing, whereas Google Maps' MapView needs this call forwarded from the activity
     * before it shows a map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        // Every line is 8 px wide here, ignoring the width set in PolylineOptions.
        paint.setStrokeWidth(8);
        for (Polyline line : map.polylines) {
            paint.setColor(line.getColor());
            Point last = null;
            for (LatLng point : line.getPoints()) {
                Point next = projection.toScreenLocation(point);
                if (last != null) {
                    canvas.drawLine(last.x, last.y, next.x, next.y, paint);
                }
                last = next;
            }
        }
        for (Marker marker : map.markers) {
            if (marker.isVisible() && marker.getPosition() != null) {
                Point at = projection.toScreenLocation(marker.getPosition());
                // Each marker is drawn as the same red circle, ignoring its icon, unlike Google
                // Maps.
                paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
                canvas.drawCircle(at.x, at.y, 14, paint);
            }
        }
    }
}
