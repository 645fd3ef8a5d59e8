package app.json;

import org.json.JSONObject;

public final class JsonPayload {

    public JSONObject payload;

    public JsonPayload() {
        payload = new JSONObject();
    }
}
