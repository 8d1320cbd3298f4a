/*
 * Turns a TreeNode tree into a value of type T by following a TreeMapping, and collects every
 * reported problem into one ProcessResult. Each mapped node gets a ConfigurationContext. Preparing
 * a context asks its mapping for a PreparedNode, and each node, map-entry or parsed-value property
 * requested during that call becomes a further child context. All contexts are prepared first,
 * breadth-first, then created in reverse order, so each child holds its value before its parent's
 * PreparedNode reads it. A per-context stage guard enforces this order, and all contexts of one
 * run share a single issue builder.
 */
package com.obnevan.connector.client.configuration.tree;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.obnevan.connector.client.configuration.PasswordEncrypter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class Mapper {

    /**
     * Runs both phases over one growing list. Example: a root whose mapping asks for node
     * properties a and b yields the list [root, a, b], and creation then runs b, a, root. The
     * root's value is read before the root is disposed, because getValue requires the CREATED
     * stage and would throw afterwards.
     */
    public static <T> ProcessResult<T> process(TreeMapping<T> rootModel, TreeNode rootNode) {
        // Shared by every context of this run; each one appends issues, and the list is built once
        // at the end.
        ImmutableList.Builder<ProcessingIssue> issues = ImmutableList.builder();

        NodeConfigurationContext<T> rootContext = new NodeConfigurationContext<>(rootModel, rootNode, issues);
        List<ConfigurationContext<?>> contexts = new ArrayList<>();
        contexts.add(rootContext);

        // Uses an indexed loop because prepare() appends child contexts to the list being walked,
        // which an ArrayList iterator would reject as a concurrent modification. The loop ends
        // once every added context has been prepared.
        for (int i = 0; i < contexts.size(); i++) {
            ConfigurationContext<?> context = contexts.get(i);

            Collection<ConfigurationContext<?>> subContexts = context.prepare();

            contexts.addAll(subContexts);
        }

        // Dependencies are created before the contexts that depend on them
        for (int i = contexts.size() - 1; i >= 0; i--) {
            // A child always sits at a higher index than the parent that created it, which is what
            // makes the reverse walk valid.
            ConfigurationContext<?> context = contexts.get(i);

            context.create();
        }

        Optional<T> rootValue = rootContext.getValue();

        // Marks the root DISPOSED; its children were already disposed at the end of its own
        // creation.
        rootContext.dispose();

        return ProcessResult.of(rootValue, issues.build());
    }

    /**
     * Context for a subtree mapped by a TreeMapping. Preparation builds the PreparedNode and its
     * child contexts; creation runs the PreparedNode and then disposes those children.
     */
    private static class NodeConfigurationContext<T> extends ConfigurationContext<T> {

        private final TreeMapping<T> model;

        private final TreeNode treeNode;

        /**
         * Set in doPrepare and used in doCreate; the stage guard ensures preparation has run
         * first.
         */
        private PreparedNode<T> preparedNode;

        /**
         * The run-wide issue builder, passed on unchanged to every child context.
         */
        private ImmutableList.Builder<ProcessingIssue> issues;

        /**
         * Child contexts made while preparing this node. They are handed back to process() for
         * creation and are disposed once this node is created.
         */
        private ImmutableList<ConfigurationContext<?>> dependencies;

        public NodeConfigurationContext(TreeMapping<T> model, TreeNode treeNode, ImmutableList.Builder<ProcessingIssue> issues) {
            this.model = model;
            this.treeNode = treeNode;
            this.issues = issues;
        }

        @Override
        public Collection<ConfigurationContext<?>> doPrepare() {
            // Captured by the anonymous PreparationContext below, so it holds exactly the children
            // the mapping asks for.
            ImmutableList.Builder<ConfigurationContext<?>> dependencies = ImmutableList.builder();

            preparedNode = model.newPreparedNode(
                    new PreparationContext() {
                        @Override
                        public <R> NodeProperty<R> prepareNodeProperty(String path, TreeMapping<R> treeMapping) {
                            ensureStage(ConfigurationStage.PREPARING);

                            Optional<TreeNode> childOptional = getChild(path);
                            ProcessingIssue.Placement placement = new ProcessingIssue.Placement(
                                    getChildPath(path),
                                    ProcessingIssue.PlacementType.SUBTREE
                            );
                            if (childOptional.isPresent()) {
                                TreeNode childNode = childOptional.get();
                                // The child shares this run's issue builder and is prepared later
                                // by the loop in process().
                                NodeConfigurationContext<R> configurationContext
                                        = new NodeConfigurationContext<>(treeMapping, childNode, issues);
                                dependencies.add(configurationContext);
                                // The property reads the child's value, which exists because
                                // process() creates the child before this node.
                                return createNodeProperty(configurationContext, placement);
                            }

                            // A missing subtree gets no child context, so nothing is created or
                            // reported for that path.
                            return new NotPresentNodeProperty<>(placement, NodeConfigurationContext.this);
                        }

                        @Override
                        public <R> NodeProperty<Map<String, R>> prepareMapProperty(String path, TreeMapping<R> treeMapping) {
                            ensureStage(ConfigurationStage.PREPARING);

                            // Each direct child of the node at path becomes one map entry. A
                            // missing path gives no entries, so the property is present and yields
                            // an empty map. Example: children x and y under path servers give two
                            // contexts, with placements ending in servers.x and servers.y.
                            ImmutableMap<String, TreeNode> rawEntries = getChild(path)
                                    .map(TreeNode::getChildren)
                                    .orElse(ImmutableMap.of());
                            // Copied because Maps.transformValues returns a lazy view that would
                            // build new contexts on every read. The copy fixes one context per
                            // key, the same ones registered as dependencies.
                            Map<String, NodeConfigurationContext<R>> contextMap = ImmutableMap.copyOf(
                                    Maps.transformValues(rawEntries,
                                            i -> new NodeConfigurationContext<>(treeMapping, i, issues)
                                    )
                            );
                            dependencies.addAll(contextMap.values());

                            // Copied for the same reason, so each entry property wraps the context
                            // registered above.
                            Map<String, NodeProperty<R>> propertyMap = ImmutableMap.copyOf(
                                    Maps.transformEntries(contextMap,
                                            (key, value) -> createNodeProperty(value,
                                                    new ProcessingIssue.Placement(
                                                            getChildPath(path) + "." + key,
                                                            ProcessingIssue.PlacementType.SUBTREE

                                                    )
                                            )
                                    )
                            );

                            return new NodeProperty<Map<String, R>>() {
                                @Override
                                public Optional<Map<String, R>> getValue() {
                                    ensureStage(ConfigurationStage.CREATING);

                                    // All or nothing: if any entry failed, the whole map is empty;
                                    // otherwise each entry's value is unwrapped into the result
                                    // map.
                                    return hasFailed() ? Optional.empty() : Optional.of(
                                            ImmutableMap.copyOf(Maps.transformValues(propertyMap, i -> i.getValue().get())));
                                }

                                @Override
                                public Boolean isPresent() {
                                    return true;
                                }

                                @Override
                                public Boolean hasFailed() {
                                    ensureStage(ConfigurationStage.CREATING);

                                    // Failed when the child of any entry produced no value.
                                    return propertyMap.values().stream().anyMatch(NodeProperty::hasFailed);
                                }

                                @Override
                                public ProcessingIssue.Placement getPlacement() {
                                    return new ProcessingIssue.Placement(
                                            getChildPath(path),
                                            ProcessingIssue.PlacementType.SUBTREE

                                    );
                                }
                            };
                        }

                        @Override
                        public NodeProperty<String> prepareStringProperty(String path) {
                            ensureStage(ConfigurationStage.PREPARING);

                            // The value is read from the tree now, during preparation, so no child
                            // context is needed and the property never fails.
                            Optional<String> value = getChild(path)
                                    .flatMap(TreeNode::getValue);
                            ProcessingIssue.Placement placement = new ProcessingIssue.Placement(
                                    getChildPath(path),
                                    ProcessingIssue.PlacementType.VALUE
                            );

                            if (value.isPresent()) {
                                return new NodeProperty<String>() {
                                    @Override
                                    public Optional<String> getValue() {
                                        ensureStage(ConfigurationStage.CREATING);
                                        return value;
                                    }

                                    @Override
                                    public Boolean isPresent() {
                                        return true;
                                    }

                                    @Override
                                    public Boolean hasFailed() {
                                        return false;
                                    }

                                    @Override
                                    public ProcessingIssue.Placement getPlacement() {
                                        return placement;
                                    }
                                };
                            }

                            return new NotPresentNodeProperty<>(placement, NodeConfigurationContext.this);
                        }

                        @Override
                        public NodeProperty<String> prepareEncryptedProperty(String path) {
                            ensureStage(ConfigurationStage.PREPARING);

                            // The decrypted text is computed at preparation time. If decrypt
                            // returns null, Optional.map leaves the value empty and the property
                            // counts as not present.
                            PasswordEncrypter passwordEncrypter = new PasswordEncrypter();

                            Optional<String> value = getChild(path)
                                    .flatMap(TreeNode::getValue)
                                    .map(passwordEncrypter::decrypt);
                            ProcessingIssue.Placement placement = new ProcessingIssue.Placement(
                                    getChildPath(path),
                                    ProcessingIssue.PlacementType.VALUE
                            );

                            if (value.isPresent()) {
                                return new NodeProperty<String>() {
                                    @Override
                                    public Optional<String> getValue() {
                                        ensureStage(ConfigurationStage.CREATING);
                                        return value;
                                    }

                                    @Override
                                    public Boolean isPresent() {
                                        return true;
                                    }

                                    @Override
                                    public Boolean hasFailed() {
                                        return false;
                                    }

                                    @Override
                                    public ProcessingIssue.Placement getPlacement() {
                                        return placement;
                                    }
                                };
                            }

                            return new NotPresentNodeProperty<>(placement, NodeConfigurationContext.this);
                        }

                        @Override
                        public <R> NodeProperty<R> prepareValueProperty(String path, Parser<R> parser) {
                            // A value property needs both the node and a string value at path; a
                            // node that only has children is treated as not present.
                            Optional<TreeNode> child = getChild(path);
                            Optional<String> stringOptional = child.flatMap(TreeNode::getValue);
                            ProcessingIssue.Placement placement = new ProcessingIssue.Placement(
                                    getChildPath(path),
                                    ProcessingIssue.PlacementType.VALUE
                            );
                            if (child.isPresent() && stringOptional.isPresent()) {
                                // Parsing is deferred to the child's creation, so a parse error
                                // becomes an issue at the value's placement rather than failing
                                // preparation.
                                FieldConfigurationContext<R> configurationContext
                                        = new FieldConfigurationContext<>(parser, child.get(), issues);
                                dependencies.add(configurationContext);
                                return createNodeProperty(configurationContext, placement);
                            }

                            return new NotPresentNodeProperty<>(placement, NodeConfigurationContext.this);
                        }

                        // Walks dot-separated segments down from this node, and the first missing
                        // segment ends the walk with empty. An empty path means the node itself.
                        // Example: path db.port from a node with child db, which holds port,
                        // returns that port node.
                        private Optional<TreeNode> getChild(String path) {
                            if (path.isEmpty()) {
                                return Optional.of(treeNode);
                            }

                            String[] segments = path.split("\\.");

                            TreeNode node = treeNode;

                            for (String i : segments) {
                                Optional<TreeNode> child = node.getChild(i);
                                if (!child.isPresent()) {
                                    return Optional.empty();
                                }
                                node = child.get();
                            }
                            return Optional.of(node);
                        }

                        // Builds the full path used in issue placements by joining this node's
                        // path and the relative path with a dot; an empty relative path gives the
                        // node's own path.
                        private String getChildPath(String path) {
                            if (path.isEmpty()) {
                                return treeNode.getPath();
                            }

                            return treeNode.getPath() + "." + path;
                        }
                    }
            );

            // Kept so doCreate can dispose these children once this node's value is built.
            this.dependencies = dependencies.build();

            return this.dependencies;
        }

        /**
         * Wraps a child context as a property that is always present, returns the child's value,
         * and counts as failed when that value is empty. Reads require this node to be CREATING,
         * which is when its PreparedNode runs.
         */
        private <R> NodeProperty<R> createNodeProperty(
                ConfigurationContext<R> configurationContext,
                ProcessingIssue.Placement placement
        ) {
            return new NodeProperty<R>() {
                @Override
                public Optional<R> getValue() {
                    ensureStage(ConfigurationStage.CREATING);

                    return configurationContext.getValue();
                }

                @Override
                public Boolean isPresent() {
                    return true;
                }

                @Override
                public Boolean hasFailed() {
                    ensureStage(ConfigurationStage.CREATING);

                    return !configurationContext.getValue().isPresent();
                }

                @Override
                public ProcessingIssue.Placement getPlacement() {
                    return placement;
                }
            };
        }

        @Override
        public Optional<T> doCreate() {
            try {
                return preparedNode.create(
                        new CreationContext() {
                            @Override
                            public void report(Object description) {
                                issues.add(
                                        new ProcessingIssue(
                                                description,
                                                Optional.of(
                                                        new ProcessingIssue.Placement(
                                                                treeNode.getPath(),
                                                                ProcessingIssue.PlacementType.SUBTREE
                                                        )
                                                )
                                        )
                                );
                            }

                            @Override
                            public void report(Object description, ProcessingIssue.Placement placement) {
                                issues.add(new ProcessingIssue(description, Optional.of(placement)));
                            }
                        }
                );
            } catch (ProcessingException e) {
                // A ProcessingException from the mapping becomes an issue on this node's subtree
                // and leaves the node without a value, which parent properties then see as failed.
                issues.add(new ProcessingIssue(e, Optional.of(new ProcessingIssue.Placement(
                        treeNode.getPath(),
                        ProcessingIssue.PlacementType.SUBTREE
                ))));
                return Optional.empty();
            } finally {
                // Runs on success and on any exception, so child values cannot be read once this
                // node has finished; a later read fails the CREATED check.
                dependencies.forEach(ConfigurationContext::dispose);
            }

        }


    }

    /**
     * Context for one parsed leaf value: it has no children and runs the parser during creation.
     */
    private static class FieldConfigurationContext<T> extends ConfigurationContext<T> {

        private final Parser<T> parser;

        private final TreeNode node;

        private ImmutableList.Builder<ProcessingIssue> issues;

        public FieldConfigurationContext(Parser<T> parser, TreeNode node, ImmutableList.Builder<ProcessingIssue> issues) {
            this.parser = parser;
            this.node = node;
            this.issues = issues;
        }

        @Override
        public Collection<ConfigurationContext<?>> doPrepare() {
            // No children, so process() adds nothing for this context.
            return ImmutableList.of();
        }

        @Override
        public Optional<T> doCreate() {
            try {
                Optional<String> nodeValue = node.getValue();
                // An empty value is turned into a ProcessingException so it takes the same path as
                // a parse error: an issue with VALUE placement and an empty result.
                if (!nodeValue.isPresent()) {
                    throw new ProcessingException("node value is empty");
                }

                return Optional.of(parser.parse(nodeValue.get()));
            } catch (ProcessingException e) {
                issues.add(new ProcessingIssue(
                        e,
                        Optional.of(new ProcessingIssue.Placement(
                                node.getPath(),
                                ProcessingIssue.PlacementType.VALUE
                        ))
                ));

                return Optional.empty();
            }
        }
    }

    /**
     * Property for a path absent from the tree: not present, not failed, and empty. Like the other
     * properties, getValue and hasFailed still require the owning context to be CREATING.
     */
    private static class NotPresentNodeProperty<T> implements NodeProperty<T> {

        private final ProcessingIssue.Placement placement;

        private final NodeConfigurationContext<?> configurationContext;

        public NotPresentNodeProperty(
                ProcessingIssue.Placement placement,
                NodeConfigurationContext<?> configurationContext
        ) {
            this.placement = placement;
            this.configurationContext = configurationContext;
        }

        @Override
        public Optional<T> getValue() {
            configurationContext.ensureStage(ConfigurationStage.CREATING);

            return Optional.empty();
        }

        @Override
        public Boolean isPresent() {
            return false;
        }

        @Override
        public Boolean hasFailed() {
            configurationContext.ensureStage(ConfigurationStage.CREATING);

            return false;
        }

        @Override
        public ProcessingIssue.Placement getPlacement() {
            return placement;
        }
    }

    /**
     * A context moves through these stages in declaration order, once per run; DISPOSED can be
     * entered from any stage.
     */
    private enum ConfigurationStage {
        PLACEHOLDER,
        PREPARING,
        PREPARED,
        CREATING,
        CREATED,
        DISPOSED
    }

    /**
     * Template for a context. prepare and create are final and advance the stage around the
     * doPrepare and doCreate hooks, so subclasses cannot skip the ordering checks.
     */
    private static abstract class ConfigurationContext<T> {
        private ConfigurationStage stage = ConfigurationStage.PLACEHOLDER;

        /**
         * Empty until create stores the result of doCreate; readable only in CREATED.
         */
        private Optional<T> value = Optional.empty();

        public final Collection<ConfigurationContext<?>> prepare() {
            ensureStage(ConfigurationStage.PLACEHOLDER);
            // PREPARING is set before doPrepare so that PreparationContext methods pass their
            // stage check. If doPrepare throws, the stage stays PREPARING.
            stage = ConfigurationStage.PREPARING;
            Collection<ConfigurationContext<?>> result = doPrepare();

            stage = ConfigurationStage.PREPARED;
            return result;
        }

        protected abstract Collection<ConfigurationContext<?>> doPrepare();

        public final void create() {
            ensureStage(ConfigurationStage.PREPARED);
            stage = ConfigurationStage.CREATING;

            // doCreate runs in CREATING, the stage that property reads check for.
            value = doCreate();

            stage = ConfigurationStage.CREATED;
        }

        protected abstract Optional<T> doCreate();

        public final void dispose() {
            // No stage check: a context in any stage may be disposed, and getValue throws
            // afterwards.
            stage = ConfigurationStage.DISPOSED;
            doDispose();
        }

        protected void doDispose() {

        }

        public final Optional<T> getValue() {
            ensureStage(ConfigurationStage.CREATED);

            return value;
        }

        /**
         * Compares for equality only, not order, and throws an unchecked RuntimeException naming
         * both the current and the expected stage.
         */
        public final void ensureStage(ConfigurationStage stage) {
            if (this.stage != stage) {
                throw new RuntimeException("Action performed in invalid stage. Current stage "
                        + this.stage + ". Action allowed in stage " + stage);
            }
        }
    }
}
