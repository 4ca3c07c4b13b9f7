/*
 * Stand-in for Google Maps' Projection: Web Mercator pixels around the camera's target, 256 px a
 * tile, with the view's centre at the target.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double scale() {
        return 256 * Math.pow(2, camera.zoom);
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((x(location.longitude) - x(camera.target.longitude)) * scale() + width / 2.0),
                (int) Math.round((y(location.latitude) - y(camera.target.latitude)) * scale() + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = x(camera.target.longitude) + (point.x - width / 2.0) / scale();
        double y = y(camera.target.latitude) + (point.y - height / 2.0) / scale();
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        // Longitude may fall outside -180 to 180 for points far from the target, and this stub's
        // LatLng keeps it, whereas Google Maps' LatLng wraps it into range.
        return new LatLng(latitude, x * 360 - 180);
    }
}
