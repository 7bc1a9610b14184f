/*
 * Completes one pending script-to-host call, identified by a native call handle. resolve and
 * reject share one AtomicBoolean, so exactly one of them reaches Native.hostReply, even when
 * threads race.
 */
package com.melritec.nsh;

import java.util.concurrent.atomic.AtomicBoolean;

/** The answer to one script-to-host request; the first answer wins, later ones are ignored. */
public final class NshHostReply {
    private final long call;
    /**
     * compareAndSet from false to true succeeds for one caller only; every later resolve or reject
     * does nothing.
     */
    private final AtomicBoolean answered = new AtomicBoolean();

    NshHostReply(long call) {
        this.call = call;
    }

    /** Answers the request with a JSON-able value. */
    public void resolve(Object value) {
        // A resolve sends a null message and the JSON text; a reject sends the message and a null
        // value.
        if (answered.compareAndSet(false, true)) Native.hostReply(call, null, Json.stringify(value));
    }

    /** Fails the request with a message. */
    public void reject(String message) {
        if (answered.compareAndSet(false, true)) Native.hostReply(call, message, null);
    }
}
