/*
 * Checks BaseDb against a ten-row table loaded in each test, in which every row's name ends with
 * its own index.
 */
package com.fenvivio.lastcommander;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;

public class BaseDbTest {

    @Before
    public void tenRows() throws Exception {
        StringBuilder sb = new StringBuilder("#|name\n");
        // Rows are followed by blank lines under a header line, and size() still has to read 10,
        // so the loader must not count empty lines as rows.
        for (int i = 0; i < 10; i++) sb.append(i).append("|قاعدة ").append(i).append("\n\n");
        BaseDb.load(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void namesPastTheTableTakeTailSuffixes() {
        assertEquals(10, BaseDb.size());
        assertEquals("قاعدة 0", BaseDb.name(10 * 0 + 1, 0));
        // Past the ten rows the name wraps back to a table row and gains a suffix: 11 takes one
        // suffix, 161 a different one, and 171 two stacked.
        assertEquals("قاعدة 0 والنار", BaseDb.name(11, 0));
        assertEquals("قاعدة 0 والخراب", BaseDb.name(161, 0));
        assertEquals("قاعدة 0 والنار والنار", BaseDb.name(171, 0));
    }

    @Test
    public void rowsScatterByTheSeed() {
        Set<String> seen = new HashSet<>();
        for (long n = 1; n <= 10; n++) seen.add(BaseDb.row(n, 0)[1]);
        assertEquals(10, seen.size());
        assertEquals("قاعدة 9", BaseDb.row(2, 0)[1]);
        assertEquals("قاعدة 1", BaseDb.row(1, 1)[1]);
        assertEquals("قاعدة 0", BaseDb.row(2, 1)[1]);
    }
}
