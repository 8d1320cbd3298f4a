/*
 * Checks that getAddress reads back the address and port that KeyUtil.generateKey encodes, that a
 * changed character fails the checksum, and that normalizeKey refuses a key of the wrong length.
 */
package com.obnevan.keyutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class KeyUtilTest {

    @Test
    void aGeneratedKeyGivesBackItsAddress() throws Exception {
        String key = KeyUtil.generateKey(new AddressInfo("127.0.0.1", 8090));

        // Imitates a typed key: the first 8 characters in lower case with a hyphen inserted after
        // them, which normalizeKey must undo before getAddress.
        String typed = key.substring(0, 8).toLowerCase() + "-" + key.substring(8);
        AddressInfo address = KeyUtil.getAddress(KeyUtil.normalizeKey(typed));

        assertEquals("127.0.0.1", address.getIpAddress());
        assertEquals(8090, address.getPort());
    }

    @Test
    void aChangedLetterFailsTheChecksum() throws Exception {
        String key = KeyUtil.generateKey(new AddressInfo("10.20.30.40", 443));
        char last = key.charAt(key.length() - 1);
        // Replaces the last character with A, or with B when it already is A, so the key always
        // changes.
        String changed = key.substring(0, key.length() - 1) + (last == 'A' ? 'B' : 'A');

        RuntimeException e = assertThrows(RuntimeException.class, () -> KeyUtil.getAddress(changed));
        assertEquals("ChecksumError for value: " + changed, e.getMessage());
    }

    @Test
    void aKeyOfAnotherLengthIsRefused() {
        assertThrows(RuntimeException.class, () -> KeyUtil.normalizeKey("ABCDE-FGHIJ"));
    }
}
