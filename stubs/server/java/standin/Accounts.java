package standin;

import org.json.JSONObject;

/**
 * STAND-IN backend, part of StandInServer: accounts (sign-in, register, reset) and the app's
 * version.
 */
final class Accounts {
    private Accounts() {
    }

    static void register(StandInServer s) {
        s.route("/app/version/getLatest", req -> StandInServer.Reply.json(s.data.getJSONObject("version")));
    }
}
