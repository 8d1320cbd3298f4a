/*
 * Builds Parsers from plain functions and turns IllegalArgumentException into ProcessingException,
 * so integer() reports a NumberFormatException, which is a subclass, as a ProcessingException.
 */
package com.obnevan.connector.client.configuration.tree;

import java.util.function.Function;

public final class Parsers {

    private Parsers() {}

    public static <T> Parser<T> valueOf(Function<String, T> function) {
        return (value) -> {
            try {
                return function.apply(value);
            } catch (IllegalArgumentException e) {
                throw new ProcessingException(e);
            }
        };
    }

    public static Parser<Integer> integer() {
        return Parsers.valueOf(Integer::valueOf);
    }
}
