package standin;

/**
 * STAND-IN backend, part of StandInServer: the endpoints of its area.
 */
final class Operations {
    private Operations() {
    }

    static void register(StandInServer s) {
    }
}
