/*
 * Pairs an HttpRequest as the parameter with HttpResponse as its result type, and its toString
 * puts "HttpParam." before the request's own text.
 */
package com.obnevan.envoy.api.common.http;

import com.obnevan.envoy.api.common.Param;

/**
 * Класс параметра HTTP запроса.
 *
 */
public final class HttpParam extends Param<HttpRequest, HttpResponse> {

    private static final long serialVersionUID = 1L;

    public HttpParam(HttpRequest parameter) {
        super(parameter);
    }


    @Override
    public String toString() {
        return "HttpParam." + parameter;
    }
}
