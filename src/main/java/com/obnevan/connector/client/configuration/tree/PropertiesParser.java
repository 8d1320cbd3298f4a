/*
 * Builds a TreeNode tree from flat dot-separated property keys. It first records, for every key
 * prefix, the set of child segment names. It then walks those prefixes depth-first from the root
 * and rebuilds nodes in the reverse of that pre-order, so each node's children are built before
 * it. A node's value is the property whose key equals its path, so a key may both hold a value and
 * have children.
 */
package com.obnevan.connector.client.configuration.tree;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class PropertiesParser {

    private PropertiesParser() {
        // no-op
    }

    public static TreeNode parse(Map<String, String> properties) {
        ImmutableSet.Builder<String> keys = ImmutableSet.builder();
        Map<String, ImmutableSet.Builder<String>> subNodesMap = new HashMap<>();

        // The root path is the empty string and always exists, even for an empty map.
        subNodesMap.put("", ImmutableSet.builder());

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey();
            keys.add(key);

            String prefix = "";

            String[] ids = key.split("\\.");

            for (String id : ids) {
                // Each segment is registered as a child of the prefix before it, and ImmutableSet
                // drops duplicates. Example: key a.b adds a under the root and b under a.
                subNodesMap.computeIfAbsent(prefix, i -> ImmutableSet.builder())
                        .add(id);
                if (prefix.isEmpty()) {
                    prefix = id;
                } else {
                    prefix = prefix + "." + id;
                }
            }
        }

        int size = subNodesMap.size();

        //Generate Pre-order
        Deque<String> reverseDfs = new ArrayDeque<>(size);
        Deque<String> pathsDfs = new ArrayDeque<>(size);
        pathsDfs.add("");
        while (!pathsDfs.isEmpty()) {
            String path = pathsDfs.pop();
            // Pushing onto reverseDfs makes it pop in reverse pre-order, children before their
            // parents.
            reverseDfs.push(path);
            ImmutableSet<String> subnodes
                    = subNodesMap.computeIfAbsent(path, i -> ImmutableSet.builder())
                    .build();

            subnodes.stream()
                    .map(i -> path.isEmpty() ? i : (path + "." + i) )
                    .forEach(pathsDfs::push);
        }

        //Create properties tree with post-order
        Deque<TreeNode> nodesStack = new ArrayDeque<>(size);
        while (!reverseDfs.isEmpty()) {
            String path = reverseDfs.pop();
            ImmutableMap.Builder<String, TreeNode> subNodes = ImmutableMap.builder();
            // Pops finished nodes whose path lies under this one; the root takes everything left.
            while (!nodesStack.isEmpty()
                    && (path.isEmpty() || nodesStack.peekFirst().getPath().startsWith(path + "."))) {
                TreeNode treeNode = nodesStack.pop();
                subNodes.put(treeNode.getId(), treeNode);
            }

            // An empty path splits to one empty string, so the root's id is empty.
            String[] pathComponents = path.split("\\.");

            nodesStack.push(
                    new TreeNode(
                            pathComponents[pathComponents.length - 1],
                            path,
                            Optional.ofNullable(properties.get(path)),
                            subNodes.build()
                    )
            );
        }

        return nodesStack.pop();
    }
}
