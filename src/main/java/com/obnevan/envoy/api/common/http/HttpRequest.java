/*
 * Holds an HTTP request in final fields and builds it only through the static GET, POST and PUT
 * factories, which fix the method string and call one private constructor. GET requests carry null
 * content and null media type, and factories without a headers argument leave headers null.
 * Equality and hashing use method, path, content bytes and media type, so requests match each
 * other whatever their headers.
 */
package com.obnevan.envoy.api.common.http;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Класс HTTP-запроса.
 *
 */
public final class HttpRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String method;
    private final String  path;
    private final byte[]  content;
    private final String  mediaType;
    /**
     * Null when no headers were given; otherwise a private copy, so later edits to the caller's
     * map do not reach this request.
     */
    private final HashMap<String, String> headers;

    public static HttpRequest get(String path) {
        return new HttpRequest("GET", path, null, null, null);
    }

    public static HttpRequest get(String path, Map<String, String> headers) {
        return new HttpRequest("GET", path, null, null, headers);
    }


    public static HttpRequest post(String path, byte[] content, String mediaType) {
        return new HttpRequest("POST", path, content, mediaType, null);
    }

    public static HttpRequest post(String path, byte[] content, String mediaType, Map<String, String> headers) {
        return new HttpRequest("POST", path, content, mediaType, headers);
    }

    public static HttpRequest put(String path, byte[] content, String mediaType) {
        return new HttpRequest("PUT", path, content, mediaType, null);
    }

    public static HttpRequest put(String path, byte[] content, String mediaType, Map<String, String> headers) {
        return new HttpRequest("PUT", path, content, mediaType, headers);
    }


    private HttpRequest(String method, String path, byte[] content, String mediaType, Map<String, String> headers) {
        this.method = method;
        this.path = path;
        this.content = content;
        this.mediaType = mediaType;
        this.headers = (headers != null) ? new HashMap<>(headers) : null;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMediaType() {
        return mediaType;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the content as a list of byte numbers, so the body "Hi" appears
        // as [72, 105].
        return "HttpRequest{" +
                "method='" + method + '\'' +
                ", path='" + path + '\'' +
                ", content=" + Arrays.toString(content) +
                ", mediaType='" + mediaType + '\'' +
                ", headers=" + headers +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HttpRequest that = (HttpRequest) o;
        // Headers are not compared, so two requests that differ only in headers are equal. Content
        // is compared byte by byte, not by array identity.
        return Objects.equal(method, that.method) &&
                Objects.equal(path, that.path) &&
                Arrays.equals(content, that.content) &&
                Objects.equal(mediaType, that.mediaType);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the byte-wise content check in equals,
        // and headers are left out to match it.
        return Objects.hashCode(method, path, Arrays.hashCode(content), mediaType);
    }
}
