/*
 * Sends one Request over HttpURLConnection and wraps the reply in an HttpResponse. execute opens
 * the connection, copies the headers, writes the JSON body for POST either deflated or as plain
 * UTF-8, then builds the response. The connection and response of the latest call stay in fields
 * so disconnect can release them, so one instance serves one request at a time.
 */
package jp.lanrador.http;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.lanrador.util.Logger;

public class HttpClient {
    /**
     * Replaced on each execute; disconnect releases only the latest one.
     */
    private HttpURLConnection connection;
    private HttpResponse response = null;

    public HttpClient(Context context) {
    }

    /**
     * Returns the response for any HTTP 200 reply. Any exception, including a non-200 status, is
     * logged and swallowed here. If no response object was created, an IOException is thrown.
     * A non-200 reply whose HttpResponse was built is still returned after logging.
     * isZipStream is passed through to HttpResponse to choose how an application/zip body is read.
     */
    public HttpResponse execute(Request request, boolean isZipStream) throws IOException {
        OutputStream out = null;
        // A response kept from an earlier call is not this call's answer.
        response = null;
        try {
            int contentLength = -1;
            // openConnection sets the timeouts; new URL throws for a malformed address, which ends
            // in the catch below.
            connection = openConnection(request.getUrl());
            connection.setDoInput(true);

            addHeaders(request, connection);

            connection.setRequestMethod(request.getMethod().name());
            if (request.getMethod() == Request.HttpMethod.POST) {
                connection.setDoOutput(true);
                // Set after addHeaders, so setRequestProperty replaces any Content-Type given in
                // the request's header map.
                connection.setRequestProperty("Content-Type",
                        "application/json; charset=utf-8");
                // A POST needs a non-null body; a null one throws inside the try, and execute then
                // ends with a bare IOException because no response was built.
                String jsonStr = request.getBody().toString();
                boolean isGzip = false;
                // Compression is chosen by scanning header values only: any value containing gzip,
                // under any key, switches to the deflated body.
                if (request.getHeaders() != null) {
                    for (String key : request.getHeaders().keySet()) {
                        String value = request.getHeaders().get(key);
                        if (value != null) {
                            if (value.contains("gzip")) {
                                isGzip = true;
                                break;
                            }
                        }
                    }
                }

                if (isGzip) {
                    connection.setUseCaches(false);

                    byte[] sendData = HttpUtil.deflate(jsonStr.getBytes("UTF-8"));
                    contentLength = sendData.length;

                    // Fixed-length streaming sends the exact compressed size as Content-Length
                    // without the connection buffering the body.
                    connection.setFixedLengthStreamingMode(sendData.length);
                    connection.setRequestProperty("Connection", "close");

                    out = connection.getOutputStream();
                    out = new BufferedOutputStream(out);

                    // Copies in blocks of at most 1024 bytes; for 2500 deflated bytes it writes
                    // 1024, then 1024, then the remaining 452 after the loop.
                    byte[] chunk = new byte[(contentLength >= 1024 ? 1024
                            : contentLength)];
                    int count = 0;

                    for (int i = 0; i < sendData.length; i++) {
                        chunk[count] = sendData[i];
                        count++;
                        if (count >= 1024) {
                            out.write(chunk, 0, count);
                            count = 0;
                            chunk = new byte[(contentLength - i - 1 - 1024 >= 1024 ? 1024
                                    : contentLength - i - 1)];
                        }
                    }
                    if (count != 0) {
                        out.write(chunk, 0, count);
                    }

                    out.flush();
                    out.close();
                } else {
                    // Content-Length is the UTF-8 byte count, not the string length; a body
                    // containing one é counts two bytes for it.
                    byte[] bytes = jsonStr.getBytes("UTF-8");
                    connection.setRequestProperty("Content-Length",
                            Integer.toString(bytes.length));
                    out = connection.getOutputStream();
                    out.write(bytes);
                    out.flush();
                }
                if (out != null) {
                    out.close();
                }
            }

            // Built before the status check so an error reply's body can still be read from its
            // error stream.
            response = new HttpResponse(connection, isZipStream);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // readBody caches the text it reads here and disconnects, so getJson on the
                // returned non-200 response parses that cached text.
                throw new IOException(response.readBody());
            }
        } catch (Exception e) {
            Logger.error("", e);
        }

        if (response == null) {
            throw new IOException();
        }

        return response;
    }

    private void addHeaders(Request request, HttpURLConnection con) {
        String auth = request.getAuthorization();
        if (auth != null) {
            con.addRequestProperty("Authorization", auth);
        }

        if (request.getHeaders() != null) {
            for (String key : request.getHeaders().keySet()) {
                // addRequestProperty adds to, rather than replaces, any value already set for the
                // same key.
                con.addRequestProperty(key, request.getHeaders().get(key));
            }
        }
    }

    private HttpURLConnection openConnection(final String url)
            throws IOException {
        URL _url = new URL(url);
        HttpURLConnection con = (HttpURLConnection) _url.openConnection();
        // Ten-second connect and read limits; a timeout is an IOException and is handled like any
        // other failure in execute.
        con.setConnectTimeout(10 * 1000);
        con.setReadTimeout(10 * 1000);
        return con;
    }

    public void disconnect() throws IOException {
        // The null checks let this run before any execute or after a failed one.
        if (connection != null) {
            connection.disconnect();
        }
        if (response != null) {
            response.disconnect();
        }
    }
}
