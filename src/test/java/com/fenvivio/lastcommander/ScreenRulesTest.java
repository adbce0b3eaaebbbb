/*
 * Checks three MainActivity screen rules through the AppTest helpers: Arabic-Indic digits turn
 * into ASCII, the number dialog refuses bad input, and a tap that redraws the same screen keeps
 * its place.
 */
package com.fenvivio.lastcommander;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ScreenRulesTest extends AppTest {

    @Test
    public void toLatinTurnsArabicIndicDigitsIntoAscii() {
        assertEquals("42 و709 x", MainActivity.toLatin("٤٢ و۷٠۹ x"));
    }

    /**
     * An empty field and "abc" each get a toast, and a maximum of 0 refuses the neutral button, so
     * nothing reaches the callback and the error sound plays. Then " ٠٧ " is trimmed and converted
     * to 7, and the neutral button gives the maximum, 5.
     */
    @Test
    public void askNumberRefusesAnEmptyOrNonNumericFieldAndAMaximumBelowOne() {
        List<Long> got = new ArrayList<>();
        a.askNumber("t", "n", 5, q -> got.add(q), null);
        press(BUTTON_POSITIVE);
        assertEquals("اكتب رقما صحيحا", toast());
        a.askNumber("t", "n", 5, q -> got.add(q), null);
        type("abc");
        press(BUTTON_POSITIVE);
        assertEquals("اكتب رقما صحيحا", toast());
        a.askNumber("t", "n", 0, q -> got.add(q), null);
        press(BUTTON_NEUTRAL);
        assertEquals("لا يمكنك أي كمية الآن", toast());
        assertTrue(got.isEmpty());
        assertTrue(played("ui_error"));

        a.askNumber("t", "n", 5, q -> got.add(q), null);
        type(" ٠٧ ");
        press(BUTTON_POSITIVE);
        a.askNumber("t", "n", 5, q -> got.add(q), null);
        press(BUTTON_NEUTRAL);
        assertEquals(List.of(7L, 5L), got);
    }

    /**
     * Tapping an upgrade that leaves the build screen in place must record the tapped button's
     * child index, keep the scroll offset and play no screen sound. Going back clears both the
     * index and the scroll.
     */
    @Test
    public void redrawingTheSameScreenKeepsThePlaceQuietly() {
        newGame();
        Game.G.money = 1000;
        Game.G.parts = 1000;
        tap("بناء وتطوير");
        int index = a.content.indexOfChild(button("ترقية سور دفاعي"));
        a.scroll.scrollTo(0, 300);
        int y = a.scroll.getScrollY();
        pool().clearPlayed();
        tap("ترقية سور دفاعي");
        assertEquals("build", a.step);
        assertEquals(index, a.clickIdx);
        assertEquals(y, a.scroll.getScrollY());
        assertFalse(played("scr_build"));
        tap("رجوع");
        assertEquals(-1, a.clickIdx);
        assertEquals(0, a.scroll.getScrollY());
    }
}
