package com.tornevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppxBroadcastTest {

    @Test
    public void tunStartNotifyIsTheConnectedState() {
        // Fields are separated by backticks: type first, then command. A NOTIFY with only these
        // two fields leaves info null.
        AppxBroadcast b = new AppxBroadcast("NOTIFY`TUN-Start");
        assertTrue(b.valid);
        assertEquals(AppxBroadcast.NOTIFY, b.type);
        assertEquals(AppxBroadcast.NOTIFY_TUN_Start, b.cmd);
        assertNull(b.info);
    }

    @Test
    public void ackCarriesCommandResultAndInfo() {
        AppxBroadcast b = new AppxBroadcast("ACK`Login`Ok`user1");
        assertTrue(b.valid);
        assertEquals(AppxBroadcast.ACK, b.type);
        assertEquals(AppxBroadcast.ACK_Login, b.cmd);
        assertEquals(AppxBroadcast.ACK_Ok, b.ret);
        assertEquals("user1", b.info);
    }

    @Test
    public void unknownOrShortMessagesAreInvalid() {
        // valid is false unless the type and command are both known; an ACK also needs a known
        // result as its third field.
        assertFalse(new AppxBroadcast("NOTIFY").valid);
        assertFalse(new AppxBroadcast("NOTIFY`Bogus").valid);
        assertFalse(new AppxBroadcast("ACK`Login").valid);
        assertFalse(new AppxBroadcast("ACK`Login`Maybe").valid);
        assertFalse(new AppxBroadcast("HELLO`TUN-Start").valid);
    }
}
