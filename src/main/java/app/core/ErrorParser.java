package app.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the code of a file server's error answer, {"errors":{"error":{"code":N,...}}} (1: file too big). */
public final class ErrorParser {

    private final InputStream in;

    public ErrorParser(InputStream in) {
        this.in = in;
    }

    public int getErrorCode() throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new JSONObject(out.toString("UTF-8")).getJSONObject("errors").getJSONObject("error").getInt("code");
    }
}
