/*
 * Checks that State's semicolon-separated key=value text round-trips, and that parse repairs
 * out-of-range values and drops entries it cannot read.
 */
package com.fenvivio.lastcommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;
import org.junit.Test;

public class StateTest {

    /**
     * Comparing as a sorted set of fields makes the test independent of the order serialize writes
     * them in.
     */
    static TreeSet<String> parts(State s) {
        return new TreeSet<>(Arrays.asList(s.serialize().split(";")));
    }

    @Test
    public void serializeAndParseGiveBackTheSameGame() {
        State s = new State();
        s.day = 44;
        s.lvl = 17;
        s.mode = 3;
        s.m0 = 1;
        s.wk = 2;
        s.wref = 80;
        s.wsec = 300;
        s.tTrade = 5;
        s.b.put("lab", 3L);
        s.tech.add("fert");
        s.ach.add("rich");
        State t = State.parse(s.serialize());
        assertEquals(parts(s), parts(t));
        assertEquals(3, t.bn("lab"));
        assertTrue(t.tech.contains("fert") && t.ach.contains("rich"));
    }

    @Test
    public void parseMendsOutOfRangeValuesAndIgnoresUnknownKeys() {
        // Each entry tests one repair: ration 9 becomes 2, mode 0 becomes 2 with m0 following it,
        // and lvl 0 becomes 1. Entries with unknown keys, no '=' or an empty key are skipped,
        // day=abc falls back to 0, and tech_fert=0 adds nothing.
        State t = State.parse("ration=9;mode=0;lvl=0;wk=3;wsec=50;wday=2;zzz=4;x_y=1;noequals;=5;day=abc;b_farm=4;tech_fert=0;");
        assertEquals(2, t.ration);
        assertEquals(2, t.mode);
        assertEquals(2, t.m0);
        assertEquals(1, t.lvl);
        assertEquals(0, t.wk);
        assertEquals(0, t.wsec);
        assertEquals(0, t.wday);
        assertEquals(0, t.day);
        assertEquals(4, t.bn("farm"));
        assertTrue(t.tech.isEmpty());
        assertEquals(parts(State.parse("ration=2;mode=2;m0=2;lvl=1;b_farm=4;day=0;")), parts(t));

        // When m0 is absent it takes the mode's value. When it is given, it is kept.
        assertEquals(3, State.parse("mode=3;day=5;").m0);
        assertEquals(1, State.parse("mode=3;m0=1;").m0);
    }
}
