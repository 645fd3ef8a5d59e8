package app.net;

import app.json.JsonPayload;

import org.json.JSONException;

// A JSON POST to the app backend; a request with nothing put sends no body.
public final class HttpRequest {

    final String url;
    private JsonPayload json;

    HttpRequest(String url) {
        this.url = url;
    }

    public void put(String name, String value) {
        if (this.json == null) {
            this.json = new JsonPayload();
        }
        try {
            this.json.payload.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String serialize() {
        if (this.json == null) {
            return null;
        }
        return this.json.payload.toString();
    }
}
