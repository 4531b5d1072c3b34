// Stand-in for Xaero's World Map's MapProcessor: the session's map data, handed to the map screen; the plain map here
// keeps none.
package xaero.map;

public class MapProcessor {
}
