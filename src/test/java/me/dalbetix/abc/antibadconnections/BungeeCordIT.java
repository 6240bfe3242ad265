/*
 * Runs the shared pre-login cases through the BungeeCord proxy stub.
 */
package me.dalbetix.abc.antibadconnections;

class BungeeCordIT extends PreLoginCases {
    BungeeCordIT() {
        super("stubs.BungeeCordProxy", "disconnected: ");
    }
}
