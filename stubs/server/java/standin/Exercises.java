package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Reply;

/**
 * STAND-IN backend, part of StandInServer: a lesson's exercises, the user's answers to them (one
 * record per user, course and exercise), the finished lessons with their scores, and the rank and
 * share of classmates beaten computed from those.
 */
final class Exercises {
    private Exercises() {
    }

    static void register(final StandInServer s) {
        // the lesson's exercise set, each exercise naming its lesson
        s.route("/lesson/getExercise", req -> {
            JSONObject lesson = StandInServer.find(s.data.getJSONArray("lessons"), "_id", req.param("idLesson"));
            JSONObject set = lesson == null ? null : lesson.optJSONObject("exercise");
            if (set == null) {
                return Reply.text("notFound");
            }
            JSONArray exercises = new JSONArray();
            for (int i = 0; i < set.getJSONArray("exercise").length(); i++) {
                exercises.put(shown(set.getJSONArray("exercise").getJSONObject(i), lesson));
            }
            return Reply.json(new JSONObject().put("_id", set.getString("_id")).put("exercise", exercises));
        });

        // the user's records for those exercises of the course
        s.userRoute("/data/getRecord", (req, user) -> {
            JSONObject doc = new JSONObject(req.param("doc"));
            JSONArray ids = doc.getJSONArray("arrId");
            JSONArray reply = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject r = s.record("exerciseRecords", user, doc.getString("idCourse"), ids.getString(i));
                if (r != null) {
                    reply.put(new JSONObject()
                            .put("idData", r.getString("idData"))
                            .put("myAnswer", r.getString("myAnswer"))
                            .put("isCorrect", r.getBoolean("isCorrect"))
                            .put("collected", r.getBoolean("collected")));
                }
            }
            return Reply.json(reply);
        });

        // one answer: kept as the user's record and counted in the exercise's statistics
        s.userRoute("/data/new", (req, user) -> {
            String idCourse = req.param("idCourse"), idData = req.param("idData"), answer = req.param("myAnswer");
            JSONObject r = s.record("exerciseRecords", user, idCourse, idData);
            if (r == null) {
                r = new JSONObject().put("idUser", user.getString("_id")).put("idCourse", idCourse)
                        .put("idData", idData).put("collected", false);
                s.data.getJSONArray("exerciseRecords").put(r);
            }
            r.put("myAnswer", answer).put("isCorrect", req.params.optBoolean("isCorrect"));
            JSONObject lesson = lessonOf(s, idData);
            if (lesson != null) {
                JSONArray stat = exercise(lesson, idData).getJSONArray("stat");
                for (char c : answer.toCharArray()) {
                    int i = c - 'A';
                    if (i >= 0 && i < stat.length()) {
                        stat.put(i, String.valueOf(stat.optInt(i) + 1));
                    }
                }
            }
            return Reply.text("ok");
        });

        // the finished lesson with its score; answers the user's course score, rank and the
        // share of the course's other users with a lower score
        s.userRoute("/lesson/new", (req, user) -> {
            String idCourse = req.param("idCourse");
            JSONArray records = s.data.getJSONArray("lessonRecords");
            JSONObject r = null;
            for (int i = 0; i < records.length(); i++) {
                JSONObject o = records.getJSONObject(i);
                if (o.getString("idUser").equals(user.getString("_id")) && o.getString("idCourse").equals(idCourse)
                        && o.getString("idLesson").equals(req.param("idLesson"))) {
                    r = o;
                }
            }
            if (r == null) {
                r = new JSONObject().put("idUser", user.getString("_id")).put("idCourse", idCourse)
                        .put("idLesson", req.param("idLesson"));
                records.put(r);
            }
            r.put("typeLesson", req.param("typeLesson")).put("titleLesson", req.param("titleLesson"))
                    .put("scoreXueba", req.params.optInt("scoreXueba"));

            int mine = Courses.totals(s, user.getString("_id"), idCourse)[1];
            int[] standing = Courses.standing(s, user, idCourse);
            String defeat = (standing[2] == 0 ? 0 : Math.round(100f * standing[1] / standing[2])) + "%";
            return Reply.json(new JSONObject().put("defeat", defeat).put("scoreXueba", mine).put("rank", standing[0] + 1));
        });

        // the exercises answered wrong, collected for the user
        s.userRoute("/data/updateCollected", (req, user) -> {
            JSONObject doc = new JSONObject(req.param("doc"));
            JSONArray ids = doc.getJSONArray("arrId");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject r = s.record("exerciseRecords", user, doc.getString("idCourse"), ids.getString(i));
                if (r != null) {
                    r.put("collected", true);
                }
            }
            return Reply.text("ok");
        });
    }

    /** the lesson whose exercise set holds the exercise of that id, or null */
    static JSONObject lessonOf(StandInServer s, String idExercise) throws JSONException {
        JSONArray lessons = s.data.getJSONArray("lessons");
        for (int i = 0; i < lessons.length(); i++) {
            if (exercise(lessons.getJSONObject(i), idExercise) != null) {
                return lessons.getJSONObject(i);
            }
        }
        return null;
    }

    /** the exercise of that id in the lesson's set, or null */
    static JSONObject exercise(JSONObject lesson, String id) throws JSONException {
        JSONObject set = lesson.optJSONObject("exercise");
        return set == null ? null : StandInServer.find(set.getJSONArray("exercise"), "_id", id);
    }

    /** a copy of the exercise as the app reads it: naming its lesson */
    static JSONObject shown(JSONObject exercise, JSONObject lesson) throws JSONException {
        return new JSONObject(exercise.toString()).put("idLesson", lesson.getString("_id"));
    }
}
