/*
 * Per-session gate for shop requests: accept needs the session token and a strictly rising
 * sequence number, and allow permits at most four requests per tick value.
 */
package net.evvavo.shels_quest_book.shop.runtime;

import java.util.UUID;

public class ShopRequestGate {

    private UUID token;
    private int sequence;
    private long tick = Long.MIN_VALUE;
    private int requests;

    public ShopRequestGate(UUID token) {
        this.token = token;
    }

    public boolean accept(UUID supplied, int next) {
        if(!token.equals(supplied) || next <= sequence)
            return false;
        sequence = next;
        return true;
    }

    public boolean allow(long now) {
        if(now != tick) {
            tick = now;
            requests = 0;
        }
        // The count resets whenever the tick changes, so the fifth call with the same now returns
        // false.
        return ++requests <= 4;
    }
}
