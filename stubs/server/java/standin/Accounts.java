package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Reply;

/**
 * STAND-IN backend, part of StandInServer: accounts (sign-in, register, reset) and the app's
 * version.
 */
final class Accounts {
    private Accounts() {
    }

    static void register(final StandInServer s) {
        s.route("/app/version/getLatest", req -> Reply.json(s.data.getJSONObject("version")));

        // A1: the MD5 password against the user of that phone or e-mail
        for (final String by : new String[]{"phone", "email"}) {
            s.route("/user/login/" + by, req -> {
                JSONObject user = StandInServer.find(s.data.getJSONArray("users"), by, req.param(by));
                if (user == null || !user.optString("password").equalsIgnoreCase(req.param("password"))) {
                    return Reply.text("notFound");
                }
                return StandInServer.signIn(Reply.json(signedIn(user)), user);
            });
        }

        // A2: the user of that QQ openid, made on its first sign-in
        s.route("/user/login/qq", req -> {
            JSONArray users = s.data.getJSONArray("users");
            JSONObject user = StandInServer.find(users, "idQQ", req.param("idQQ"));
            if (user == null) {
                if (req.param("idQQ").isEmpty()) {
                    return Reply.text("notFound");
                }
                user = new JSONObject()
                        .put("_id", s.newId())
                        .put("idQQ", req.param("idQQ"))
                        .put("name", req.param("name"))
                        .put("gender", req.params.optBoolean("gender"))
                        .put("qqAvatar", req.param("avatar"))
                        .put("qqAvatar50", req.param("avatar50"))
                        .put("university", "")
                        .put("avatar", "null")
                        .put("avatarPath", "/avatar/default.jpg")
                        .put("on", new JSONArray())
                        .put("trial", new JSONArray());
                users.put(user);
            }
            return StandInServer.signIn(Reply.json(signedIn(user)), user);
        });
    }

    /** the user as the sign-in replies give it: avatar is a token (jpg, png or null) */
    private static JSONObject signedIn(JSONObject user) throws JSONException {
        return new JSONObject()
                .put("_id", user.getString("_id"))
                .put("name", user.optString("name"))
                .put("university", user.optString("university"))
                .put("avatar", user.optString("avatar", "null"));
    }
}
