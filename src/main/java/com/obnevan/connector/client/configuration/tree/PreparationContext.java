/*
 * Declares properties by dot-separated path relative to the current node: a mapped subtree, a map
 * of subtrees by child name, or plain, decrypted or parsed strings.
 */
package com.obnevan.connector.client.configuration.tree;

import java.util.Map;

public interface PreparationContext {

    <T> NodeProperty<T> prepareNodeProperty(String path, TreeMapping<T> treeMapping);

    <T> NodeProperty<Map<String, T>> prepareMapProperty(String path, TreeMapping<T> treeMapping);

    NodeProperty<String> prepareStringProperty(String path);

    NodeProperty<String> prepareEncryptedProperty(String path);

    <T> NodeProperty<T> prepareValueProperty(String path, Parser<T> parser);

}
