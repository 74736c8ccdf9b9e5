package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * STAND-IN backend, part of StandInServer: the picture upload (multipart part "upfile", answered
 * the ueditor way) with the pictures then served under /images/ueditor/, the forum's feedback
 * articles (/article/new) and the forum pages /ncre and /kjcy.
 */
final class Forum {
    private Forum() {
    }

    static void register(final StandInServer s) {
        // uploaded pictures by name, kept while the server runs
        final Map<String, byte[]> pictures = new HashMap<>();

        s.route("/ueditor/ue", req -> {
            byte[] picture = part(req, "upfile");
            if (!"uploadImage".equals(req.param("action")) || picture == null || picture.length == 0) {
                return Reply.json(new JSONObject().put("state", "no picture"));
            }
            String name = s.newId() + ".jpg";
            pictures.put(name, picture);
            return Reply.json(new JSONObject().put("state", "SUCCESS").put("url", name));
        });

        s.prefix("/images/ueditor/", req -> {
            byte[] picture = pictures.get(req.path.substring("/images/ueditor/".length()));
            return picture == null ? Reply.status(404, "not found") : Reply.file(picture, req, "image/jpeg");
        });

        // a feedback article by the signed-in user; the reply is its path
        s.userRoute("/article/new", (req, user) -> {
            if (req.param("title").isEmpty()) {
                return Reply.text("failed");
            }
            JSONObject article = new JSONObject()
                    .put("_id", s.newId())
                    .put("idUser", user.getString("_id"))
                    .put("createdAt", StandInServer.now());
            for (String key : new String[]{"title", "idGroup", "category1", "category2", "contentHtml", "contentText"}) {
                article.put(key, req.param(key));
            }
            s.data.getJSONArray("articles").put(article);
            return Reply.text("/article/" + article.getString("_id"));
        });

        page(s, "/ncre", "计算机等级考试论坛", "/kjcy", "课程创业论坛");
        page(s, "/kjcy", "课程创业论坛", "/ncre", "计算机等级考试论坛");
    }

    /** a plain forum page with its title and a link to another forum */
    private static void page(StandInServer s, String path, String title, String link, String linkTitle) {
        s.route(path, req -> {
            Reply r = Reply.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1><p><a href=\"http://bbs.example" + link
                    + "\">" + linkTitle + "</a></p></body></html>");
            r.type = "text/html; charset=utf-8";
            return r;
        });
    }

    /** the bytes of the multipart/form-data part of that name, or null */
    private static byte[] part(Request req, String name) {
        String type = req.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        byte[] delimiter = ("\r\n--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        // the body with a leading CRLF, so that every part starts after a delimiter
        byte[] body = new byte[req.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(req.body, 0, body, 2, req.body.length);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, delimiter, at + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
