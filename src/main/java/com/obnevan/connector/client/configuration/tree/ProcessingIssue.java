/*
 * Records one problem as a free-form description plus an optional placement. Mapper fills the
 * description with reported objects or caught exceptions. The placement names a tree path and
 * whether the whole subtree or only its value is meant.
 */
package com.obnevan.connector.client.configuration.tree;

import java.util.Optional;

public final class ProcessingIssue {

    private final Object description;

    private final Optional<Placement> placement;

    public ProcessingIssue(Object description, Optional<Placement> placement) {
        this.description = description;
        this.placement = placement;
    }

    public Object getDescription() {
        return description;
    }

    public Optional<Placement> getPlacement() {
        return placement;
    }

    /**
     * The path is the dotted tree path, built from TreeNode paths.
     */
    public static final class Placement {

        private final String path;

        private final PlacementType type;

        public Placement(String path, PlacementType type) {
            this.path = path;
            this.type = type;
        }

        public String getPath() {
            return path;
        }

        public PlacementType getType() {
            return type;
        }

        @Override
        public String toString() {
            return "Placement{" +
                    "path='" + path + '\'' +
                    ", type=" + type +
                    '}';
        }
    }

    /**
     * SUBTREE refers to a node and everything below it, VALUE to the node's own string value.
     */
    public static enum PlacementType {
        SUBTREE,
        VALUE
    }
}
