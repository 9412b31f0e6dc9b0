package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ProviderInfoTest {

    @Test
    public void answersHiddenProviderNameAndMode() {
        // The name and the compatibility property's name are hidden (empty) strings.
        assertEquals("", ProviderInfo.getProviderName());
        assertFalse(ProviderInfo.isCompatMode());
    }
}
