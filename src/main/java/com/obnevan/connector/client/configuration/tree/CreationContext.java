/*
 * Lets a node report problems while its value is built, optionally placed.
 */
package com.obnevan.connector.client.configuration.tree;

public interface CreationContext {

    void report(Object description);

    void report(Object description, ProcessingIssue.Placement placement);
}
