/*
 * Prepared property whose value, presence and failure are read during creation.
 */
package com.obnevan.connector.client.configuration.tree;

import java.util.Optional;

public interface NodeProperty<T> {

    Optional<T> getValue();

    Boolean isPresent();

    Boolean hasFailed();

    ProcessingIssue.Placement getPlacement();
}
