/*
 * Drives the herb shop on the field map: talking to the seller opens a list where a purchase is
 * refused when money is short or 99 herbs are held, then another villager's list buys a herb back
 * for half its price.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

    private static byte[] counts() {
        return (byte[]) Game.get("itemCounts");
    }

    private static int money() {
        return Game.num("money");
    }

    @Test
    public void herbShopBuysForThePriceAndTheSellListPaysHalf() {
        Game.field();
        // Face the herb seller at (8,4) from (7,4) and talk.
        Game.walk(Game.UP, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        Game.press(Game.FIRE);
        // The first press only starts the talk: the action the active group is on must have type 7
        // before the second press opens the list.
        assertEquals(7, Game.map().actionType[Game.map().groupActions[Game.canvas.activeGroup][Game.num("actionIndex")]]);
        Game.press(Game.FIRE);
        assertEquals(9, Game.num("state"));
        assertEquals(3, Game.num("menuCursor"));

        Game.press(Game.FIRE);
        assertEquals(130, money());
        assertEquals(1, counts()[1]);
        Game.set("money", Short.valueOf((short) 10));
        // Only 10 is left, below a herb's price, so the purchase is refused and neither money nor
        // count moves.
        Game.press(Game.FIRE);
        assertEquals(10, money());
        assertEquals(1, counts()[1]);
        Game.set("money", Short.valueOf((short) 500));
        counts()[1] = 99;
        // Money is ample here, so the refusal comes from the 99 already held.
        Game.press(Game.FIRE);
        assertEquals(500, money());
        assertEquals(99, counts()[1]);

        // RIGHT shows the item's detail; back returns to the list, back again to the field.
        Game.press(Game.RIGHT);
        assertEquals(10, Game.num("state"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(9, Game.num("state"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, Game.num("state"));
        assertEquals(-1, Game.canvas.activeGroup);

        // The other villager at (8,7) buys: half the price of a herb (20).
        Game.walk(Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(9, Game.num("state"));
        assertEquals(4, Game.num("menuCursor"));
        Game.press(Game.FIRE);
        // Selling pays half of 20: 500 becomes 510 and the 99 herbs drop to 98.
        assertEquals(510, money());
        assertEquals(98, counts()[1]);
    }
}
