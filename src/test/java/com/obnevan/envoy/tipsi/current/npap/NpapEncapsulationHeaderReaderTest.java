/*
 * Writes NPAP encapsulation headers into a buffer and reads them back. It checks that transaction
 * ids above Integer.MAX_VALUE, such as 0x80000001, return as the same positive long rather than a
 * sign-extended negative one.
 */
package com.obnevan.envoy.tipsi.current.npap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * NPAP headers written and read back.
 */
class NpapEncapsulationHeaderReaderTest {

    private static long readTransactionId(NpapEncapsulationHeader header) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        header.asNpaTipsiEncodeable().write(buffer);
        // flip() makes the bytes just written the readable range.
        buffer.flip();
        return ((NpapMessageEncapsulationHeader) NpapEncapsulationHeaderReader.readHeader(buffer)).getTransactionId();
    }

    @Test
    void transactionIdsWithTheTopBitSetAreReadUnsigned() {
        assertEquals(0x80000001L, readTransactionId(new NpapHostCommandEncapsulationHeader((byte) 1, 0x80000001L)));
        assertEquals(0xFFFFFFFEL, readTransactionId(
                new NpapPrinterResponseEncapsulationHeader((byte) 1, (short) 7, 0, 0xFFFFFFFEL)));
    }
}
