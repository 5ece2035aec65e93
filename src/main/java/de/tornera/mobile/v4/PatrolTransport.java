/*
 * Sends a patrol read or write request and reports the result through a callback.
 */
package de.tornera.mobile.v4;

import org.json.JSONObject;

public interface PatrolTransport {
    void request(boolean write, String path, JSONObject body, ApiService.Callback callback);
}
