package standin;

/**
 * STAND-IN backend, part of StandInServer: the endpoints of its area.
 */
final class Courses {
    private Courses() {
    }

    static void register(StandInServer s) {
    }
}
