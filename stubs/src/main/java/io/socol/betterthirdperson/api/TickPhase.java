// Stand-in for Better Third Person's TickPhase: whether a tick hook runs at the start or the end of the tick.
package io.socol.betterthirdperson.api;

public enum TickPhase {
    START,
    END
}
