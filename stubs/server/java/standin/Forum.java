package standin;

/**
 * STAND-IN backend, part of StandInServer: the endpoints of its area.
 */
final class Forum {
    private Forum() {
    }

    static void register(StandInServer s) {
    }
}
