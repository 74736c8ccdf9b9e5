package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Reply;

/**
 * STAND-IN backend, part of StandInServer: operation lessons: their task text, their rich tips
 * (steps of text, pictures and animations), and which users watched the answer.
 */
final class Operations {
    private Operations() {
    }

    static void register(final StandInServer s) {
        // the user's watch of that lesson's answer (a JSON object), or null
        s.userRoute("/data/isAnswerWatched", (req, user) -> {
            JSONObject watched = s.record("watchedAnswers", user, req.param("idCourse"), req.param("idData"));
            return watched == null ? Reply.text("null") : Reply.json(watched);
        });

        // the user watches the answer: kept once
        s.userRoute("/data/watchAnswer", (req, user) -> {
            if (s.record("watchedAnswers", user, req.param("idCourse"), req.param("idData")) == null) {
                s.data.getJSONArray("watchedAnswers").put(new JSONObject()
                        .put("idUser", user.getString("_id"))
                        .put("idCourse", req.param("idCourse"))
                        .put("idData", req.param("idData"))
                        .put("scoreXueba", req.params.optInt("scoreXueba"))
                        .put("watchedAt", StandInServer.now()));
            }
            return Reply.text("ok");
        });

        // the lesson's task text, plain, lines broken by <br>
        s.route("/lesson/getLesson", req -> {
            JSONObject lesson = StandInServer.find(s.data.getJSONArray("lessons"), "_id", req.param("idLesson"));
            if (lesson == null || !lesson.has("text")) {
                return Reply.status(404, "notFound");
            }
            return Reply.text(lesson.getString("text"));
        });

        // the lesson's rich tips, one {step: [...]} a question
        s.route("/data/getRichTip", req -> {
            JSONObject lesson = StandInServer.find(s.data.getJSONArray("lessons"), "_id", req.param("idData"));
            JSONArray tips = lesson == null ? null : lesson.optJSONArray("richTip");
            return Reply.json(tips == null ? new JSONArray() : tips);
        });
    }
}
