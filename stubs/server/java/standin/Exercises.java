package standin;

/**
 * STAND-IN backend, part of StandInServer: the endpoints of its area.
 */
final class Exercises {
    private Exercises() {
    }

    static void register(StandInServer s) {
    }
}
