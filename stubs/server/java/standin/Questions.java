package standin;

/**
 * STAND-IN backend, part of StandInServer: the endpoints of its area.
 */
final class Questions {
    private Questions() {
    }

    static void register(StandInServer s) {
    }
}
