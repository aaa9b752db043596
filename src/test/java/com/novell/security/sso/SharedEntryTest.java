/*
 * Checks that SharedEntry's line form reads back unchanged and leaves no raw newline or NUL. It
 * also checks that isCredSet goes by the key prefix, and that lines parseEntry cannot split are
 * refused.
 */
package com.novell.security.sso;

import static org.junit.Assert.*;

import org.junit.Test;

public class SharedEntryTest {
    @Test
    public void escapedLineParsesBack() {
        // The key and value hold every character the escaping handles: ':', '=', '\', newline and
        // NUL.
        SharedEntry entry = new SharedEntry("k:=\\\n\0y", "v=1:\n\\\0");
        String line = entry.toString();
        assertEquals(-1, line.indexOf('\n'));
        assertEquals(-1, line.indexOf('\0'));
        SharedEntry back = SharedEntry.parseEntry(line);
        assertEquals(entry.getKey(), back.getKey());
        assertEquals(entry.getValue(), back.getValue());
        assertEquals("a:b", SharedEntry.unescapeString(SharedEntry.escapeString("a:b")));
        // The test expects SharedSecret.CREDENTIAL_TYPE to be "SS_CredSet".
        assertTrue(new SharedEntry("SS_CredSet:x", "").isCredSet());
        assertFalse(new SharedEntry("SS_App:x", "").isCredSet());
    }

    @Test
    public void unreadableLinesAreRefused() {
        // The lines fail in three ways: no '=' at all, an '=' that is escaped, and a value ending
        // in a lone escape, which unescapeString refuses.
        String[] bad = {"no separator", "key\\=still key", "k=v\\"};
        for (int i = 0; i < bad.length; i++) {
            try {
                SharedEntry.parseEntry(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
