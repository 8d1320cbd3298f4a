/*
 * Checks that prepared nodes use to decide whether a property allows building the object.
 */
package com.obnevan.connector.client.configuration;

import com.obnevan.connector.client.configuration.tree.CreationContext;
import com.obnevan.connector.client.configuration.tree.NodeProperty;

public final class Constraints {
	private Constraints() {

	}

	/**
	 * An absent property is reported as required at its placement; a present one passes unless it
	 * failed.
	 */
	public static boolean require(CreationContext context, NodeProperty<?> property) {
		if (property.isPresent()) {
			return !property.hasFailed();
		} else {
			context.report("Property is required.", property.getPlacement());
			return false;
		}
	}

	/**
	 * Absence is accepted; only a present property that failed returns false, and no report is
	 * added.
	 */
	public static boolean optional(CreationContext context, NodeProperty<?> property) {
		return !property.isPresent() || !property.hasFailed();
	}
}
