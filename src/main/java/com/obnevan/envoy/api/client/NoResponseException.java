package com.obnevan.envoy.api.client;

/**
 * Thrown when a device does not answer at all.
 */
public class NoResponseException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Takes a message only; no cause is chained.
   */
  public NoResponseException(String message) {
    super(message);
  }
}
