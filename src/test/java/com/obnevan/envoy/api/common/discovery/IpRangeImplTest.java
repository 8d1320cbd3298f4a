package com.obnevan.envoy.api.common.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IpRangeImplTest {

    @Test
    void aRangeAcross128IsContainedAndIterated() throws Exception {
        IpRangeImpl range = new IpRangeImpl("127.255.255.254", "128.0.0.1");
        List<String> addresses = new ArrayList<>();
        range.forEach(addresses::add);

        assertEquals(List.of("127.255.255.254", "127.255.255.255", "128.0.0.0", "128.0.0.1"), addresses);
        assertEquals(4, range.size());
        assertTrue(range.contains("128.0.0.0"));
        assertTrue(range.contains("127.255.255.255"));
        assertFalse(range.contains("128.0.0.2"));
        assertFalse(range.contains("127.0.0.1"));
    }
}
