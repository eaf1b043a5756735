/*
 * Holds one HTTP reply and picks in its constructor the stream the body comes from. The body can
 * be taken once: readBody reads it as text, caches it and disconnects; getJson parses that text;
 * getJsonReader and getZipStream hand out the raw stream for the caller to read and close. The
 * consumed flag, set by readBody and close, makes later stream access throw IllegalStateException.
 */
package jp.lanrador.http;

import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import jp.lanrador.util.Logger;

public class HttpResponse {
    /**
     * Stays null when an application/zip body is opened as a ZipInputStream.
     */
    protected InputStream stream;
    protected ZipInputStream zipStream;
    private String bodyText = null;
    private JSONObject json = null;
    private JsonReader jsonReader = null;
    private boolean consumed = false;

    public int statusCode;

    private HttpURLConnection connection;

    HttpResponse(HttpURLConnection connection, boolean isZipStream) throws IOException {
        this.connection = connection;
        statusCode = this.connection.getResponseCode();
        // getErrorStream is non-null only for an error reply with a body; such a body is read as
        // plain text whatever its content type.
        stream = connection.getErrorStream();
        if (null == stream) {
            // The content type must equal application/zip exactly; a value with parameters, such
            // as a charset, takes the plain stream.
            if ("application/zip".equals(connection.getContentType())) {
                if (isZipStream) {
                    zipStream = new ZipInputStream(connection.getInputStream());
                } else {
                    InputStream in = connection.getInputStream();
                    // Here the whole body is inflated on the fly as one deflate stream instead of
                    // being read as zip entries.
                    stream = new InflaterInputStream(in);
                }
            } else {
                stream = connection.getInputStream();
            }
        }
    }

    private InputStream getStream() {
        if (consumed) {
            throw new IllegalStateException("Stream has already been consumed.");
        }
        return stream;
    }

    String readBody() throws IOException {
        if (null == bodyText) {
            InputStream stream = null;
            BufferedReader br = null;
            try {
                stream = getStream();
                if (null == stream) {
                    // In zip mode there is no plain stream: null is returned and bodyText stays
                    // null, though the finally block still disconnects.
                    return null;
                }
                // デフォルトのエンコーディングを指定されたエンコーディングに設定
                br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Every line, the last one included, gets a single \n, whatever line break it
                    // had.
                    builder.append(line).append("\n");
                }
                bodyText = builder.toString();
                stream.close();
                consumed = true;
            } catch (IOException e) {
                throw new IOException(e.getMessage(), e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignore) {
                    }
                }

                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ignore) {
                    }
                }
                // Runs on success and failure alike, so after readBody the connection is released
                // and only the cached text remains usable.
                disconnectQuietly();
            }
        }
        return bodyText;
    }

    public JSONObject getJson() {
        try {
            if (json == null) {
                try {
                    if (bodyText == null) {
                        json = new JSONObject(readBody());
                    } else {
                        json = new JSONObject(bodyText);
                    }
                } catch (JSONException e) {
                    // The cached body text is added to the message only when it exists.
                    if (bodyText == null) {
                        throw new IOException(e.getMessage(), e);
                    } else {
                        throw new IOException(e.getMessage() + ":" + bodyText, e);
                    }
                } finally {
                    disconnectQuietly();
                }
            }
            return json;
        } catch (Throwable t) {
            // Lets the checked IOException leave a method that declares none; callers must catch
            // Exception to see it.
            throw HttpResponse.<RuntimeException>sneakyThrow(t);
        }
    }

    public ZipInputStream getZipStream() {
        if (consumed) {
            throw new IllegalStateException("Stream has already been consumed.");
        }
        return zipStream;
    }

    public JsonReader getJsonReader() {
        if (consumed) {
            throw new IllegalStateException("Stream has already been consumed.");
        }
        // Created once and reused; reading through it does not set consumed, so the caller
        // finishes with close. In zip mode the null stream makes construction fail, which is
        // logged, and null is returned.
        if (jsonReader == null) {
            try {
                jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
            } catch (Exception e) {
                Logger.debug("", e);
            }
        }
        return jsonReader;
    }

    /**
     * Closes the streams but not the connection, and marks the body consumed so later stream
     * access throws.
     */
    public void close() {
        if(stream != null){
            try {
                stream.close();
            } catch (Exception e) {
                Logger.debug("", e);
            }
        }
        if(zipStream != null){
            try {
                zipStream.close();
            } catch (Exception e) {
                Logger.debug("", e);
            }
        }
        consumed = true;
    }

    private void disconnectQuietly() {
        try {
            disconnect();
        } catch (Exception ignore) {
        }
    }

    void disconnect() {
        // Called from HttpClient.disconnect and, through disconnectQuietly, after the body is
        // read.
        connection.disconnect();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased at run time, so the original throwable is thrown
        // unchanged; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
