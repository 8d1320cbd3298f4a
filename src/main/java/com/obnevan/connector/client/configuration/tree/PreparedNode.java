/*
 * Builds a node's value from its prepared properties, or throws ProcessingException.
 */
package com.obnevan.connector.client.configuration.tree;

import java.util.Optional;

public interface PreparedNode<T> {
    Optional<T> create(CreationContext context) throws ProcessingException;
}
