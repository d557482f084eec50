package io.edo.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Blocking HTTP(S) calls over HttpURLConnection; run them off the main thread. Every call returns
 * a Response: an HTTP error gives its code and error body, a call that got no answer (no
 * connection, timeout) gives NO_ANSWER, and a local file that can't be opened or a transfer
 * stopped by its listener gives code 0.
 */
public class HttpRequests {

    /**
     * A gateway timeout: the callers retry it, and sign-in reports it as servers not reachable.
     */
    public static final int NO_ANSWER = 504;

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    public static HttpRequests execute() {
        return new HttpRequests();
    }

    public Response get(String url, Map<String, String> params) {
        return get(url, params, null);
    }

    public Response get(String url, Map<String, String> params, Map<String, String> headers) {
        return send("GET", url, params, headers, null);
    }

    public Response post(String url, Map<String, String> params, String body) {
        return post(url, params, null, body);
    }

    /**
     * The body is sent as JSON; a null body sends an empty one.
     */
    public Response post(String url, Map<String, String> params, Map<String, String> headers, String body) {
        return send("POST", url, params, headers, body);
    }

    public Response put(String url, Map<String, String> params, String body) {
        return put(url, params, null, body);
    }

    public Response put(String url, Map<String, String> params, Map<String, String> headers, String body) {
        return send("PUT", url, params, headers, body);
    }

    public Response delete(String url, Map<String, String> params, Map<String, String> headers, String body) {
        return send("DELETE", url, params, headers, body);
    }

    public Response upload(File file, String url, Map<String, String> headers, ProgressListener listener) {
        return upload(file, url, headers, null, 0, listener);
    }

    /**
     * PUTs the file from byte offset on. A resumed upload (offset above 0) says which part it
     * sends with "Content-Range: bytes offset-last/length". Progress counts the bytes of the
     * whole file, so it reports 100 once the last byte is sent.
     */
    public Response upload(File file, String url, Map<String, String> headers, Map<String, String> params, long offset, ProgressListener listener) {
        HttpURLConnection connection = null;
        try (InputStream in = new FileInputStream(file)) {
            long length = file.length();
            String mime = FileInfo.getMime(file.getPath());
            connection = open("PUT", url, params, headers);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(length - offset);
            connection.setRequestProperty("Content-Type", mime != null ? mime : "application/octet-stream");
            if (offset > 0) {
                connection.setRequestProperty("Content-Range", "bytes " + offset + "-" + (length - 1) + "/" + length);
            }
            long skipped = 0;
            while (skipped < offset) {
                skipped += in.skip(offset - skipped);
            }
            OutputStream out = connection.getOutputStream();
            if (!copy(in, out, offset, length, listener)) {
                return new Response();
            }
            out.close();
            return answer(connection, true);
        } catch (IOException e) {
            return noAnswer(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * GETs url into output. Only a 2xx answer is written to the file; the Response then has no
     * content. A stopped download deletes the partial file.
     */
    public Response download(String url, Map<String, String> headers, Map<String, String> params, File output, ProgressListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = open("GET", url, params, headers);
            Response response = answer(connection, false);
            if (!response.isOK()) {
                return response;
            }
            boolean completed;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(output)) {
                completed = copy(in, out, 0, connection.getContentLength(), listener);
            }
            if (!completed) {
                output.delete();
                return new Response();
            }
            return response;
        } catch (IOException e) {
            return noAnswer(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Response send(String method, String url, Map<String, String> params, Map<String, String> headers, String body) {
        HttpURLConnection connection = null;
        try {
            connection = open(method, url, params, headers);
            if (!"GET".equals(method)) {
                byte[] bytes = (body != null ? body : "").getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            return answer(connection, true);
        } catch (IOException e) {
            return noAnswer(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Response noAnswer(IOException e) {
        e.printStackTrace();
        Response response = new Response();
        response.code = e instanceof FileNotFoundException ? 0 : NO_ANSWER;
        return response;
    }

    /**
     * Parameters are URL-encoded and appended to the query, after any the url already has.
     */
    private static HttpURLConnection open(String method, String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        StringBuilder address = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                address.append(address.indexOf("?") < 0 ? '?' : '&')
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * The code and the headers, names lower-cased and repeated values joined by ", ". The content
     * is the error body for a non-2xx code, and the body of a 2xx one with readContent.
     */
    private static Response answer(HttpURLConnection connection, boolean readContent) throws IOException {
        Response response = new Response();
        response.code = connection.getResponseCode();
        response.headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                response.headers.put(header.getKey().toLowerCase(Locale.US), StringUtils.join(header.getValue(), ", "));
            }
        }
        if (readContent || !response.isOK()) {
            InputStream in = response.isOK() ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                copy(in, content, 0, 0, null);
                in.close();
                response.content = content.toString("UTF-8");
            }
        }
        return response;
    }

    /**
     * Copies until the end of in or until the listener stops the transfer, then returns whether
     * it got to the end. The listener hears each change of the percentage of total (0 when the
     * total is unknown) with the bytes done so far, done counting from the given start.
     */
    private static boolean copy(InputStream in, OutputStream out, long done, long total, ProgressListener listener) throws IOException {
        TransferController controller = new TransferController();
        byte[] buffer = new byte[8192];
        int percent = -1;
        int read;
        while (!controller.stopped && (read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            done += read;
            int newPercent = total > 0 ? (int) (done * 100 / total) : 0;
            if (listener != null && newPercent != percent) {
                percent = newPercent;
                listener.onProgress(percent, done, controller);
            }
        }
        return !controller.stopped;
    }

    public static class Response {
        public int code;
        public String content;
        public Map<String, String> headers;

        /**
         * True for any 2xx code.
         */
        public boolean isOK() {
            return code >= 200 && code < 300;
        }
    }

    public interface ProgressListener {
        void onProgress(int progressPercent, long bytes, TransferController controller);
    }

    /**
     * Handed to the progress listener; stop() ends the transfer before its next chunk.
     */
    public static class TransferController {
        private volatile boolean stopped;

        public void stop() {
            stopped = true;
        }
    }
}
