package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * STAND-IN backend, part of StandInServer: a course's questions and their answers, kept in the
 * data's "questions" while the server runs.
 */
final class Questions {
    /** questions on one page of a list */
    static final int PAGE_SIZE = 10;

    private Questions() {
    }

    static void register(final StandInServer s) {
        // /question/<idCourse>[/myQuestion|/myAnswer|/myBest] and /question/<idCourse>/<idQuestion>
        s.prefix("/question/", req -> {
            String[] parts = req.path.substring("/question/".length()).split("/");
            String course = parts[0];
            String second = parts.length > 1 ? parts[1] : "";
            if (second.isEmpty() || second.startsWith("my")) {
                return list(s, req, course, second);
            }
            return detail(s, req, course, second);
        });

        // a new question of the signed-in user; the reply is its id in quotes
        s.userRoute("/question/new", (req, user) -> {
            if (StandInServer.find(s.data.getJSONArray("courses"), "id", req.param("idCourse")) == null
                    || req.param("title").isEmpty()) {
                return Reply.status(400, "failed");
            }
            JSONObject q = new JSONObject()
                    .put("_id", s.newId())
                    .put("idCourse", req.param("idCourse"))
                    .put("idUser", user.getString("_id"))
                    .put("title", req.param("title"))
                    .put("content", req.param("content"))
                    .put("askedAt", StandInServer.now())
                    .put("answerBest", "")
                    .put("answer", new JSONArray());
            for (String key : new String[]{"idLesson", "typeLesson", "titleLesson", "idData"}) {
                if (!req.param(key).isEmpty()) {
                    q.put(key, req.param(key));
                }
            }
            s.data.getJSONArray("questions").put(q);
            return Reply.json(JSONObject.quote(q.getString("_id")));
        });

        // an answer, or a reply to one answer, by the signed-in user
        for (final String kind : new String[]{"answer", "reply"}) {
            s.userRoute("/question/" + kind, (req, user) -> {
                JSONObject q = StandInServer.find(s.data.getJSONArray("questions"), "_id", req.param("idQuestion"));
                if (q == null) {
                    return Reply.status(404, "notFound");
                }
                String now = StandInServer.now();
                JSONObject answer = new JSONObject()
                        .put("_id", s.newId())
                        .put("idUser", user.getString("_id"))
                        .put("content", req.param("content"))
                        .put("answeredAt", now);
                if (kind.equals("reply")) {
                    for (String key : new String[]{"idReply", "nameReply", "idAnswerReply"}) {
                        answer.put(key, req.param(key));
                    }
                }
                q.getJSONArray("answer").put(answer);
                q.put("answeredAt", now);
                return Reply.text("ok");
            });
        }

        // the asker picks the best answer
        s.route("/question/best", req -> {
            JSONObject q = askersQuestion(s, req);
            if (q == null) {
                return Reply.status(403, "notAsker");
            }
            if (StandInServer.find(q.getJSONArray("answer"), "_id", req.param("idAnswer")) == null) {
                return Reply.status(404, "notFound");
            }
            q.put("answerBest", req.param("idAnswer")).put("bestAt", StandInServer.now());
            return Reply.text("ok");
        });

        // the asker deletes the question
        s.route("/question/delete", req -> {
            JSONObject q = askersQuestion(s, req);
            if (q == null) {
                return Reply.status(403, "notAsker");
            }
            JSONArray questions = s.data.getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                if (questions.getJSONObject(i) == q) {
                    questions.remove(i);
                    break;
                }
            }
            return Reply.text("ok");
        });
    }

    /** the question named by idQuestion if the signed-in user asked it, else null */
    private static JSONObject askersQuestion(StandInServer s, Request req) throws JSONException {
        JSONObject user = s.user(req);
        JSONObject q = StandInServer.find(s.data.getJSONArray("questions"), "_id", req.param("idQuestion"));
        return user == null || q == null || !q.getString("idUser").equals(user.getString("_id")) ? null : q;
    }

    /** one page (body {"page":n}, none: 1) of the course's questions, newest first */
    private static Reply list(StandInServer s, Request req, String course, String variant) throws JSONException {
        JSONObject user = s.user(req);
        if (!variant.isEmpty() && user == null) {
            return Reply.text("failed");
        }
        String me = user == null ? null : user.getString("_id");
        List<JSONObject> found = new ArrayList<>();
        JSONArray questions = s.data.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            if (!q.getString("idCourse").equals(course)) {
                continue;
            }
            JSONArray answers = q.getJSONArray("answer");
            boolean pick;
            switch (variant) {
                case "myQuestion":
                    pick = q.getString("idUser").equals(me);
                    break;
                case "myAnswer":
                    pick = StandInServer.find(answers, "idUser", me) != null;
                    break;
                case "myBest":
                    JSONObject best = StandInServer.find(answers, "_id", q.optString("answerBest"));
                    pick = best != null && best.getString("idUser").equals(me);
                    break;
                default:
                    pick = variant.isEmpty();
            }
            if (pick) {
                found.add(q);
            }
        }
        found.sort((a, b) -> b.optString("askedAt").compareTo(a.optString("askedAt")));
        int page = Math.max(1, req.params.optInt("page", 1));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            JSONObject q = found.get(i);
            JSONObject row = shown(s, q);
            JSONArray answers = row.getJSONArray("answer");
            if (answers.length() > 0) {
                row.put("answerNewest", answers.get(answers.length() - 1));
            }
            JSONObject best = StandInServer.find(answers, "_id", q.optString("answerBest"));
            row.remove("answerBest");
            if (best != null) {
                row.put("answerBest", best);
            }
            rows.put(row);
        }
        return Reply.json(new JSONObject()
                .put("page", page)
                .put("pageCount", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE)
                .put("question", rows));
    }

    /** the question with its answers, the course's dayi and zhujiao, and the user's flags */
    private static Reply detail(StandInServer s, Request req, String course, String id) throws JSONException {
        JSONObject q = StandInServer.find(s.data.getJSONArray("questions"), "_id", id);
        JSONObject c = StandInServer.find(s.data.getJSONArray("courses"), "id", course);
        if (q == null || c == null || !q.getString("idCourse").equals(course)) {
            return Reply.text("notFound");
        }
        JSONObject user = s.user(req);
        JSONObject question = shown(s, q);
        question.remove("idData");
        JSONObject lesson = Exercises.lessonOf(s, q.optString("idData"));
        if (lesson != null) {
            question.put("idData", Exercises.shown(Exercises.exercise(lesson, q.optString("idData")), lesson));
        }
        return Reply.json(new JSONObject()
                .put("course", new JSONObject().put("dayi", c.getJSONArray("dayi")).put("zhujiao", c.getJSONArray("zhujiao")))
                .put("me", user != null && user.getString("_id").equals(q.getString("idUser")))
                .put("learning", user != null && Courses.takes(user, course))
                .put("question", question));
    }

    /** a copy of the question with the names and avatars of the asker and of each answer's author */
    private static JSONObject shown(StandInServer s, JSONObject q) throws JSONException {
        JSONObject row = new JSONObject(q.toString());
        author(s, row);
        JSONArray answers = row.getJSONArray("answer");
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            a.put("idQuestion", q.getString("_id")).put("idCourse", q.getString("idCourse"));
            author(s, a);
        }
        return row;
    }

    private static void author(StandInServer s, JSONObject o) throws JSONException {
        JSONObject user = StandInServer.find(s.data.getJSONArray("users"), "_id", o.getString("idUser"));
        o.put("name", user == null ? "" : user.optString("name"));
        o.put("avatar", "http://stat.studyhub.example" + (user == null ? "/avatar/default.jpg" : user.optString("avatarPath")));
    }
}
