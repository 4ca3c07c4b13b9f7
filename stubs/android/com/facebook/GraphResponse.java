/* Stand-in for the Facebook SDK's GraphResponse. */
package com.facebook;

import org.json.JSONObject;

/**
 * Holds only the JSON, with no error, request or connection as in the SDK.
 */
public class GraphResponse {
    private final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "{Response: " + json + "}";
    }
}
