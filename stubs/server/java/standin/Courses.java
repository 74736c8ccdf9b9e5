package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import standin.StandInServer.Reply;

/**
 * STAND-IN backend, part of StandInServer: the user's courses, their subjects and lessons, the
 * user's records, and the lesson downloads.
 */
final class Courses {
    private Courses() {
    }

    static void register(final StandInServer s) {
        // the signed-in user's on and trial courses
        s.userRoute("/course/getClassCourses", (req, user) -> {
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

        // the user's rank, score and lessons learned in a course
        s.userRoute("/class/getInfo", (req, user) -> {
            String idCourse = req.param("idCourse");
            int[] mine = totals(s, user.getString("_id"), idCourse);
            // rank: 1 + the course's learners with a higher score
            int rank = standing(s, user, idCourse)[0] + 1;
            return Reply.json(new JSONObject().put("rank", rank).put("scoreXueba", mine[1]).put("lessonLearned", mine[0]));
        });

        // the week plan of an on course
        s.route("/class/getWeekPlan", req -> {
            JSONObject user = s.user(req);
            JSONObject course = StandInServer.find(s.data.getJSONArray("courses"), "id", req.param("idCourse"));
            if (user == null || course == null || !contains(user.getJSONArray("on"), course.getString("id"))) {
                return Reply.status(user == null ? 401 : 404, "notFound");
            }
            JSONArray lessons = new JSONArray();
            JSONArray plan = course.getJSONArray("weekPlan");
            for (int i = 0; i < plan.length(); i++) {
                JSONObject l = lesson(s, plan.getString(i));
                lessons.put(brief(l).put("idLesson", l.getString("_id")));
            }
            return Reply.json(new JSONObject().put("lesson", lessons));
        });

        // the lessons a course lets anyone try
        s.route("/lesson/getAudition", req -> {
            JSONObject course = StandInServer.find(s.data.getJSONArray("courses"), "id", req.param("idCourse"));
            if (course == null) {
                return Reply.status(404, "notFound");
            }
            JSONArray audition = new JSONArray();
            JSONArray ids = course.getJSONArray("audition");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject l = lesson(s, ids.getString(i));
                audition.put(brief(l).put("_id", l.getString("_id")).put("idLesson", l.getString("_id")).put("order", i));
            }
            return Reply.json(new JSONObject().put("audition", audition));
        });

        // the user's lesson records, of one course or (no idCourse) of all
        s.userRoute("/lesson/getRecords", (req, user) -> {
            String idCourse = req.param("idCourse");
            JSONArray mine = new JSONArray();
            JSONArray records = s.data.getJSONArray("lessonRecords");
            for (int i = 0; i < records.length(); i++) {
                JSONObject r = records.getJSONObject(i);
                if (r.getString("idUser").equals(user.getString("_id"))
                        && (idCourse.isEmpty() || r.getString("idCourse").equals(idCourse))) {
                    mine.put(r);
                }
            }
            return Reply.json(new JSONObject().put("records", mine));
        });

        // a course's subjects, chapters and lessons, and its trial lessons
        s.route("/course/getSubjects", req -> {
            JSONObject course = StandInServer.find(s.data.getJSONArray("courses"), "id", req.param("idCourse"));
            if (course == null) {
                return Reply.status(404, "notFound");
            }
            JSONArray subjects = new JSONArray();
            JSONArray given = course.getJSONArray("subject");
            for (int i = 0; i < given.length(); i++) {
                JSONObject subject = given.getJSONObject(i);
                JSONArray chapters = new JSONArray();
                JSONArray chs = subject.getJSONArray("chapter");
                for (int j = 0; j < chs.length(); j++) {
                    JSONArray lessons = new JSONArray();
                    JSONArray ids = chs.getJSONObject(j).getJSONArray("lesson");
                    for (int k = 0; k < ids.length(); k++) {
                        JSONObject l = lesson(s, ids.getString(k));
                        lessons.put(brief(l).put("_id", l.getString("_id")));
                    }
                    chapters.put(new JSONObject().put("title", chs.getJSONObject(j).getString("title")).put("lesson", lessons));
                }
                subjects.put(new JSONObject().put("_id", subject.getString("_id")).put("title", subject.getString("title"))
                        .put("chapter", chapters));
            }
            JSONArray audition = new JSONArray();
            JSONArray ids = course.getJSONArray("audition");
            for (int i = 0; i < ids.length(); i++) {
                audition.put(new JSONObject().put("_id", ids.getString(i)));
            }
            return Reply.json(new JSONObject().put("subject", subjects).put("audition", audition));
        });

        // a lesson's download, /kjv2/<idSubject>/<idLesson>.kjv2: the mp4's bytes each plus 13
        s.prefix("/kjv2/", req -> {
            File mp4 = s.file("/mp4/" + req.path.substring("/kjv2/".length()).replaceFirst("\\.kjv2$", ".mp4"));
            if (req.path.contains("..") || !req.path.endsWith(".kjv2") || !mp4.isFile()) {
                return Reply.status(404, "not found");
            }
            byte[] bytes = Files.readAllBytes(mp4.toPath());
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] += 13;
            }
            return slowly(Reply.file(bytes, req, "application/octet-stream"));
        });
    }

    /** bytes sent per step, and the pause after each, so that a download can be paused (40 KB/s) */
    private static final int CHUNK = 4096;
    private static final int PAUSE_MS = 100;

    /** the reply, its body sent CHUNK bytes at a time, as a real server over a real line */
    private static Reply slowly(final Reply whole) {
        Reply r = new Reply() {
            @Override
            void send(OutputStream os) throws IOException {
                for (int at = 0; at < body.length; at += CHUNK) {
                    os.write(body, at, Math.min(CHUNK, body.length - at));
                    os.flush();
                    try {
                        Thread.sleep(PAUSE_MS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
        };
        r.status = whole.status;
        r.type = whole.type;
        r.body = whole.body;
        r.headers.putAll(whole.headers);
        return r;
    }

    private static JSONObject lesson(StandInServer s, String id) throws JSONException {
        return StandInServer.find(s.data.getJSONArray("lessons"), "_id", id);
    }

    /** a lesson as the lists give it (the caller adds its id under the name the list uses) */
    private static JSONObject brief(JSONObject l) throws JSONException {
        return new JSONObject().put("idSubject", l.getString("idSubject")).put("title", l.getString("title"))
                .put("progress", true).put("type", l.getString("type"));
    }

    private static boolean contains(JSONArray ids, String id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** whether the user takes the course (on or trial) */
    static boolean takes(JSONObject user, String idCourse) throws JSONException {
        return contains(user.getJSONArray("on"), idCourse) || contains(user.getJSONArray("trial"), idCourse);
    }

    /** the user's lessons learned and total score in the course, from the lesson records */
    static int[] totals(StandInServer s, String idUser, String idCourse) throws JSONException {
        int learned = 0, score = 0;
        JSONArray records = s.data.getJSONArray("lessonRecords");
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            if (r.getString("idUser").equals(idUser) && r.getString("idCourse").equals(idCourse)) {
                learned++;
                score += r.optInt("scoreXueba");
            }
        }
        return new int[]{learned, score};
    }

    /** how many of the course's other learners score higher and lower than the user, and how many there are */
    static int[] standing(StandInServer s, JSONObject user, String idCourse) throws JSONException {
        int mine = totals(s, user.getString("_id"), idCourse)[1];
        int higher = 0, lower = 0, others = 0;
        JSONArray users = s.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u == user || !takes(u, idCourse)) {
                continue;
            }
            others++;
            int score = totals(s, u.getString("_id"), idCourse)[1];
            if (score > mine) higher++;
            if (score < mine) lower++;
        }
        return new int[]{higher, lower, others};
    }

    /** a course as the course list gives it, with the user's lessons learned and score in it */
    private static JSONObject summary(StandInServer s, JSONObject user, JSONObject course) throws JSONException {
        int[] totals = totals(s, user.getString("_id"), course.getString("id"));
        return new JSONObject()
                .put("id", course.getString("id"))
                .put("title", course.getString("title"))
                .put("graduatedAt", course.getString("graduatedAt"))
                .put("totalLesson", course.getInt("totalLesson"))
                .put("lessonLearned", totals[0])
                .put("scoreXueba", totals[1]);
    }
}
