/*
 * Packs an address and port into a 16-letter key and back again. The key is five random letters,
 * then seven letters of address, three of port and one checksum letter. Each number is written in
 * base 26 with its digits mapped onto A–Z and shifted per position by an offset taken from the
 * prefix, so the same address looks different under each prefix. getAddress reverses every step
 * and rejects keys whose checksum letter does not match. It expects the 16-letter form that
 * normalizeKey returns.
 */
package com.obnevan.keyutil;

import com.google.common.base.Joiner;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

public final class KeyUtil {

    private static final int ENCODING_BASE = 26;
    /**
     * 5 + 7 + 3 + 1 = 16. Seven base-26 digits reach 26^7 − 1, which is above 2^32 − 1, so any
     * unsigned int fits. Three digits reach 17575 for the port.
     */
    private static final int KEY_LENGTH = 16;
    private static final int PREFIX_LENGTH = 5;
    private static final int PORT_LENGTH = 3;
    private static final int IP_LENGTH = 7;
    private static final int CHECKSUM_LENGTH = 1;

    public static String generateKey(final AddressInfo addressInfo) throws UnknownHostException {
        final InetAddress address = InetAddress.getByName(addressInfo.getIpAddress());
        final int addressInt = InetAddresses.coerceToInteger(address);
        final int port = addressInfo.getPort();
        // Upper-casing yields letters A–Z only, which decode at offset 0 as base-26 digits: A–P
        // are 10–25 and Q–Z are 0–9. Five digits stay below 26^5 = 11881376, so the value fits an
        // int.
        final String prefix = RandomStringUtils.randomAlphabetic(PREFIX_LENGTH).toUpperCase();
        final int random = destringifyAlphabetic(prefix, 0);
        // Address and port share the offset random % 26, which the decoder recomputes from the
        // prefix.
        final String stringAddress = stringifyAlphabetic(addressInt, IP_LENGTH, random % ENCODING_BASE);
        final String stringPort = stringifyAlphabetic(port, PORT_LENGTH, random % ENCODING_BASE);
        // The product may overflow and wrap, but % 26 gives a value in −25..25 and abs leaves
        // 0..25, a single digit. getAddress repeats the same arithmetic on the decoded values, so
        // both sides agree.
        final String checksum = stringifyAlphabetic(Math.abs(addressInt * port * random % ENCODING_BASE), CHECKSUM_LENGTH, 0);
        return prefix + stringAddress + stringPort + checksum;
    }

    public static String normalizeKey(String key) {
        // Removing every non-letter lets input contain separators such as dashes or spaces.
        final String trimmed = key.toUpperCase().replaceAll("[^A-Z]", "").trim();
        if (trimmed.length() != KEY_LENGTH) {
            throw new RuntimeException("Invalid key, should be " + KEY_LENGTH + " characters length: " + trimmed + " and contain letters only");
        }
        return trimmed;
    }

    public static AddressInfo getAddress(final String normalizedKey) throws UnknownHostException {
        final String prefix = normalizedKey.substring(0, PREFIX_LENGTH);
        final String address = normalizedKey.substring(PREFIX_LENGTH, PREFIX_LENGTH + IP_LENGTH);
        final String port = normalizedKey.substring(PREFIX_LENGTH + IP_LENGTH, PREFIX_LENGTH + IP_LENGTH + PORT_LENGTH);
        final int random = destringifyAlphabetic(prefix, 0);
        final int addressInt = destringifyAlphabetic(address, random % ENCODING_BASE);
        final int portInt = destringifyAlphabetic(port, random % ENCODING_BASE);
        final String expectedSum = stringifyAlphabetic(Math.abs(addressInt * portInt * random % ENCODING_BASE), CHECKSUM_LENGTH, 0);
        final String checksum = normalizedKey.substring(PREFIX_LENGTH + IP_LENGTH + PORT_LENGTH, KEY_LENGTH);
        if (!expectedSum.equals(checksum)) {
            throw new RuntimeException("ChecksumError for value: " + normalizedKey);
        }
        // fromInteger rebuilds a dotted IPv4 address from the 32 bits.
        return new AddressInfo(InetAddresses.fromInteger(addressInt).getHostAddress(), portInt);
    }

    /**
     * Writes the number as unsigned base 26, left-pads it with '0' to length, then encodes digit i
     * with offset baseOffset * i. Example: number 5, length 3, baseOffset 2 gives "005", which
     * maps to Q,Q,V and, shifted by 0, 2 and 4, becomes "QSZ".
     */
    private static String stringifyAlphabetic(Integer number, int length, final int baseOffset) {
        String string = toUnsignedString(number, ENCODING_BASE).toUpperCase();
        string = String.format("%" + length + "s", string).replace(' ', '0');
        char[] chars = string.toCharArray();
        List<Character> newChars = new ArrayList<>(chars.length);
        for (int i = 0; i < chars.length; i++) {
            newChars.add(encodeCharacter(chars[i], baseOffset * i));
        }
        return Joiner.on("").join(newChars);
    }

    private static char encodeCharacter(char c, int offset) {
        char result;
        if (c >= '0' && c <= '9') {
            result = (char) (c - '0' + 'Q'); //shift 0-9 to  Q-Z
        } else if (c >= 'A' && c <= 'P') {
            result = c;
        } else {
            throw new RuntimeException("Invalid char value" + c);
        }
        // Rotates within the 26 letters; the offset is non-negative, so % keeps the result in A–Z.
        result = (char) ((result - 'A' + offset) % ENCODING_BASE + 'A');
        return result;
    }

    private static char decodeCharacter(char c, int offset) {
        // The offset is reduced mod 26 and 26 is added, so the subtraction never goes negative,
        // even though offsets reach 25 * 6 = 150 for the seventh address digit. Example: 'Z' with
        // offset 4 gives 'V', which maps back to '5'.
        char result = (char) (((c - 'A' + ENCODING_BASE - offset % ENCODING_BASE) % ENCODING_BASE) + 'A');
        if (result >= 'Q' && result <= 'Z') {
            result = (char) (result + '0' - 'Q');
        } else if (result < 'A' || result > 'P') {
            throw new RuntimeException("Invalid char value" + c);
        }
        return result;
    }

    private static int destringifyAlphabetic(String string, final int baseOffset) {
        char[] chars = string.toCharArray();
        List<Character> newChars = new ArrayList<>(chars.length);
        for (int i = 0; i < chars.length; i++) {
            newChars.add(decodeCharacter(chars[i], baseOffset * i));
        }
        final String newString = Joiner.on("").join(newChars);
        return parseUnsignedInt(newString, ENCODING_BASE);
    }

    private static int parseUnsignedInt(String s, int radix) {
        long ell = Long.parseLong(s, radix);
        // Accepts any value that fits in 32 bits; values of 2^31 and above come back as negative
        // ints, matching the masking in toUnsignedString.
        if ((ell & ~0xffffffffL) == 0L) {
            return (int) ell;
        }
        throw new NumberFormatException(String.format("String value %s exceeds range of unsigned int.", s));
    }

    private static String toUnsignedString(Integer x, int radix) {
        long l = x & 0xffffffffL;
        return Long.toString(l, radix);
    }
}
