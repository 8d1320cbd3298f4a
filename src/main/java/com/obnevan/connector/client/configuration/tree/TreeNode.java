/*
 * Immutable tree node holding its own id segment, its full dotted path, an optional string value,
 * and its children keyed by id.
 */
package com.obnevan.connector.client.configuration.tree;

import com.google.common.collect.ImmutableMap;

import java.util.Optional;

public final class TreeNode {

    private final String id;

    private final String path;

    private final Optional<String> value;

    private final ImmutableMap<String, TreeNode> children;

    public TreeNode(String id, String path, Optional<String> value, ImmutableMap<String, TreeNode> children) {
        this.id = id;
        this.path = path;
        this.value = value;
        this.children = children;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public Optional<String> getValue() {
        return value;
    }

    public ImmutableMap<String, TreeNode> getChildren() {
        return children;
    }

    /**
     * Returns empty when no child has that id, since ImmutableMap.get gives null for a missing
     * key.
     */
    public Optional<TreeNode> getChild(String subId) {
        return Optional.ofNullable(children.get(subId));
    }
}
