/*
 * Adds a transaction ID to the NPAP header base, which the host command and printer response
 * headers write as four bytes; printer ID checking stays in the superclass constructor.
 */
package com.obnevan.envoy.tipsi.current.npap;

public abstract class NpapMessageEncapsulationHeader extends NpapEncapsulationHeader {

    private static final long serialVersionUID = 1L;

    /**
     * Transaction ID.
     */
    private final long transactionId;

    NpapMessageEncapsulationHeader(byte printerId, long transactionId)
            throws IllegalArgumentException {
        super(printerId);
        this.transactionId = transactionId;
    }

    /**
     * Returns message transaction ID.
     *
     * @return Message transaction ID.
     */
    public final long getTransactionId() {
        return transactionId;
    }
}
