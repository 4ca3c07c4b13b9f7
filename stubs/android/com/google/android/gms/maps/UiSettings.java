/* Stand-in for Google Maps' UiSettings. */
package com.google.android.gms.maps;

/**
 * The flags are only stored, since this map draws no button or toolbar.
 */
public class UiSettings {
    boolean myLocationButtonEnabled = true;
    boolean mapToolbarEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
