/*
 * Converts a string to a value, signalling bad input with ProcessingException.
 */
package com.obnevan.connector.client.configuration.tree;

public interface Parser<T> {

    T parse(String value) throws ProcessingException;

}
