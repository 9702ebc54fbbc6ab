/*
 * Checks the currency command from end to end. Each test starts the game, runs /shelsquest
 * currency lines through the launcher, and compares the chat output with the balance that
 * CurrencyManager reports for the server player and for the client player. The level given to
 * start decides whether the command is accepted. A change aimed at several players applies to all
 * of them or to none.
 */
package net.evvavo.shels_quest_book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.capability.currency.CurrencyManager;

class CurrencyTest extends GameTest {
    private long server() {
        return CurrencyManager.get(player()).getCurrency();
    }

    private long client() {
        return CurrencyManager.get(minecraft().f_91074_).getCurrency();
    }

    @Test
    void currencyCommandChangesTheBalanceAndSyncsItToTheClientAndJournal() {
        start(2);
        // Set to 40, then add 5 over @a (only Dev is online, so 45), then remove 7. That gives the
        // 38 that get, both sides and the journal must all show.
        assertTrue(run("/shelsquest currency Dev set 40").contains("[chat] Dev now has 40 coins."));
        assertTrue(run("/shelsquest currency @a add 5").contains("Dev now has 45 coins."));
        run("/shelsquest currency Dev remove 7");
        assertTrue(run("/shelsquest currency Dev get").contains("[chat] Dev has 38 coins."));
        assertEquals(38, server());
        assertEquals(38, client());
        // The journal draws the balance after a colon, so ": 38" followed by a newline marks it in
        // the screen dump.
        assertTrue(run("/shelsquest journal", "screen").contains(": 38\n"));
    }

    @Test
    void allPlayersAreChangedOrNoneWhenOneWouldGoOutOfRange() {
        start(2);
        run("join Alex");
        String out = run("/shelsquest currency @a add 5");
        // Alex's own connection logs the sync packet, which carries the new balance of 5 as a
        // long.
        assertTrue(out.contains("Dev now has 5 coins.") && out.contains("[Alex] [packet] S2CCurrencyPacket[tag={currency:5L}]"), out);
        run("/shelsquest currency Alex set " + (Long.MAX_VALUE - 1));
        // Alex at Long.MAX_VALUE - 1 plus 2 would overflow a long, so the whole add is refused and
        // Dev also stays at 5.
        out = run("/shelsquest currency @a add 2");
        assertTrue(out.contains("The balance of Alex would go out of range.") && !out.contains("now has"), out);
        assertEquals(5, server());
    }

    @Test
    void theBalanceStaysInRangeAndLowLevelsAreRefused() {
        start(1);
        // At level 1 both get and set answer in chat with no coin message, and the balance stays
        // 0.
        String out = run("/shelsquest currency Dev get", "/shelsquest currency Dev set 9");
        assertTrue(out.contains("[chat]") && !out.contains("coins"), out);
        assertEquals(0, server());

        // A negative amount is refused; removing more than the balance stops at zero.
        start(2);
        run("/shelsquest currency Dev set 3");
        out = run("/shelsquest currency Dev set -5");
        assertEquals(3, server(), out);
        // Removing 100 from a balance of 3 is clamped to 0 rather than refused, and the client
        // sees 0 as well.
        assertTrue(run("/shelsquest currency Dev remove 100").contains("Dev now has 0 coins."));
        assertEquals(0, client());
    }
}
