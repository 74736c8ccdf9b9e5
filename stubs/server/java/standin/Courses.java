package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Reply;

/**
 * STAND-IN backend, part of StandInServer: the user's courses, their subjects and lessons, the
 * user's records, and the lesson downloads.
 */
final class Courses {
    private Courses() {
    }

    static void register(final StandInServer s) {
        // C1: the signed-in user's on and trial courses
        s.route("/course/getClassCourses", req -> {
            JSONObject user = s.user(req);
            if (user == null) {
                return Reply.status(401, "notSignedIn");
            }
            JSONObject reply = new JSONObject();
            for (String kind : new String[]{"on", "trial"}) {
                JSONArray list = new JSONArray();
                JSONArray ids = user.getJSONArray(kind);
                for (int i = 0; i < ids.length(); i++) {
                    list.put(summary(s, user, StandInServer.find(s.data.getJSONArray("courses"), "id", ids.getString(i))));
                }
                reply.put(kind, list);
            }
            return Reply.json(reply);
        });
    }

    /** a course as the course list gives it, with the user's lessons learned and score in it */
    private static JSONObject summary(StandInServer s, JSONObject user, JSONObject course) throws JSONException {
        int learned = 0, score = 0;
        JSONArray records = s.data.getJSONArray("lessonRecords");
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            if (r.getString("idUser").equals(user.getString("_id")) && r.getString("idCourse").equals(course.getString("id"))) {
                learned++;
                score += r.optInt("scoreXueba");
            }
        }
        return new JSONObject()
                .put("id", course.getString("id"))
                .put("title", course.getString("title"))
                .put("graduatedAt", course.getString("graduatedAt"))
                .put("totalLesson", course.getInt("totalLesson"))
                .put("lessonLearned", learned)
                .put("scoreXueba", score);
    }
}
