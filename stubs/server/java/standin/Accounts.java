package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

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

        // the MD5 password against the user of that phone or e-mail
        for (final String by : new String[]{"phone", "email"}) {
            s.route("/user/login/" + by, req -> {
                JSONObject user = StandInServer.find(s.data.getJSONArray("users"), by, req.param(by));
                if (user == null || !user.optString("password").equalsIgnoreCase(req.param("password"))) {
                    return Reply.text("notFound");
                }
                return StandInServer.signIn(Reply.json(signedIn(user)), user);
            });
        }

        // the user of that QQ openid, made on its first sign-in
        s.route("/user/login/qq", req -> {
            JSONArray users = s.data.getJSONArray("users");
            JSONObject user = StandInServer.find(users, "idQQ", req.param("idQQ"));
            if (user == null) {
                if (req.param("idQQ").isEmpty()) {
                    return Reply.text("notFound");
                }
                user = newUser(s, req.param("name"))
                        .put("idQQ", req.param("idQQ"))
                        .put("gender", req.params.optBoolean("gender"))
                        .put("qqAvatar", req.param("avatar"))
                        .put("qqAvatar50", req.param("avatar50"));
            }
            return StandInServer.signIn(Reply.json(signedIn(user)), user);
        });

        for (final String by : new String[]{"phone", "email"}) {
            // is there a user of that phone or e-mail
            s.route("/user/find/" + by, req -> Reply.text(
                    StandInServer.find(s.data.getJSONArray("users"), by, req.param(by)) == null ? "unfound" : "found"));

            // a new code for that account in this session, "sent" by printing it to the log
            s.route("/user/sendCode/" + by, req -> {
                String account = req.param(by);
                if (!account.matches(by.equals("phone") ? PHONE : EMAIL)
                        || by.equals("phone") && !req.param("reverse").equals(reverse(account))) {
                    return Reply.text("failed");
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                req.session.values.put(by, new Verification(account, code));
                System.out.println("[stand-in] " + (by.equals("phone") ? "SMS" : "e-mail") + " to " + account + ": code " + code);
                return Reply.text("ok");
            });

            // the code sent in this session; marks its account as checked
            s.route("/user/checkCode/" + by, req -> {
                Verification v = (Verification) req.session.values.get(by);
                if (v == null || !v.code.equals(req.param("code"))) {
                    return Reply.text("wrong");
                }
                v.checked = true;
                return Reply.text("ok");
            });

            // the new MD5 password, once the code of that account was checked in this session
            s.route("/user/resetPwd/" + by, req -> {
                Verification v = (Verification) req.session.values.get(by);
                JSONObject user = StandInServer.find(s.data.getJSONArray("users"), by, req.param(by));
                if (v == null || !v.checked || !v.account.equals(req.param(by)) || !v.code.equals(req.param("code"))
                        || user == null || req.param("pwd").isEmpty()) {
                    return Reply.text("wrong");
                }
                user.put("password", req.param("pwd"));
                req.session.values.remove(by);
                return Reply.text("ok");
            });
        }

        // a new user of the phone checked in this session, with the MD5 password; signs in
        s.route("/user/register/phone", req -> {
            Verification v = (Verification) req.session.values.get("phone");
            JSONArray users = s.data.getJSONArray("users");
            String phone = req.param("phone");
            if (v == null || !v.checked || !v.account.equals(phone) || req.param("password").isEmpty()
                    || StandInServer.find(users, "phone", phone) != null) {
                return Reply.text("failed");
            }
            JSONObject user = newUser(s, phone)
                    .put("phone", phone)
                    .put("password", req.param("password"));
            req.session.values.remove("phone");
            return StandInServer.signIn(Reply.text("ok"), user);
        });

        // the signed-in user; avatar is a path on the backend host
        s.route("/user/userInfo", req -> {
            JSONObject user = s.user(req);
            if (user == null) {
                return Reply.text("notLogin");
            }
            return Reply.json(new JSONObject()
                    .put("id", user.getString("_id"))
                    .put("_id", user.getString("_id"))
                    .put("name", user.optString("name"))
                    .put("university", user.optString("university"))
                    .put("avatar", user.optString("avatarPath", "/avatar/default.jpg")));
        });
    }

    private static final String PHONE = "^1[34578]\\d{9}$";
    private static final String EMAIL = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** the phone's digits 0-3, 7-11, 3-7, as the app sends it along with a phone */
    private static String reverse(String phone) {
        return phone.substring(0, 3) + phone.substring(7, 11) + phone.substring(3, 7);
    }

    /** a code sent in one session to one account, and whether it was checked */
    private static final class Verification {
        final String account, code;
        boolean checked;

        Verification(String account, String code) {
            this.account = account;
            this.code = code;
        }
    }

    /** a new user of that name, with the default avatar and no course, added to the users */
    private static JSONObject newUser(StandInServer s, String name) throws JSONException {
        JSONObject user = new JSONObject()
                .put("_id", s.newId())
                .put("name", name)
                .put("university", "")
                .put("avatar", "null")
                .put("avatarPath", "/avatar/default.jpg")
                .put("on", new JSONArray())
                .put("trial", new JSONArray());
        s.data.getJSONArray("users").put(user);
        return user;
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
