/*
 * Describes how a subtree maps to a value by declaring properties.
 */
package com.obnevan.connector.client.configuration.tree;

public interface TreeMapping<T> {

    PreparedNode<T> newPreparedNode(PreparationContext context);

}
