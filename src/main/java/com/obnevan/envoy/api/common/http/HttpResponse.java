/*
 * Holds a response's body bytes, media type, status code and optional headers, and treats any 2xx
 * status as success.
 */
package com.obnevan.envoy.api.common.http;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Класс HTTP-ответа.
 *
 */
public final class HttpResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[]  content;
    private final String  mediaType;
    private final int     status;
    private final HashMap<String, String> headers;


    /**
     * @deprecated use {@link #HttpResponse(byte[], String, int, Map)} instead
     */
    @Deprecated
    public HttpResponse(byte[] content, String mediaType, int status) {
        this.content = content;
        this.mediaType = mediaType;
        this.status = status;
        // Responses built with this constructor never have headers, so getHeaders returns null for
        // them.
        this.headers = null;
    }


    public HttpResponse(byte[] content, String mediaType, int status, Map<String, String> headers) {
        this.content = content;
        this.mediaType = mediaType;
        this.status = status;
        // The constructor copies the caller's map, and a null map stays null.
        this.headers = (headers != null) ? new HashMap<>(headers) : null;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getStatus() {
        return status;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public boolean isValid() {
        // Success means 200 through 299, so 204 passes while 199 and 301 fail.
        return (status >= 200 && status < 300);
    }

    @Override
    public String toString() {
        // The body is decoded with the platform default charset, so binary content may print as
        // unreadable text.
        return "HttpResponse{" +
                "content=" + (content != null ? new String(content) : null) +
                ", mediaType='" + mediaType + '\'' +
                ", status=" + status +
                ", headers=" + headers +
                '}';
    }
}
