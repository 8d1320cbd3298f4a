/*
 * Class with only a private constructor, so it cannot be instantiated.
 */
package com.obnevan.connector.client.configuration.tree;

public final class Models {
    private Models() {

    }
}
