/*
 * Sends one HTTP request off the main thread and hands the response body to onPostExecute as a
 * string. Before connecting, it checks connectivity and returns NETWORK_ERROR after a one-second
 * pause when offline. A non-200 reply also returns NETWORK_ERROR, while an exception returns null,
 * so callers must handle both. Session cookies live in a shared preferences file: withCookie joins
 * them into the Cookie header, and saveCookie writes matching Set-Cookie values from a 200 reply
 * back there, so login state carries into later requests. The setters only take effect if they are
 * called before execute.
 */
package com.melsatec.online.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.melsatec.online.util.Config;
import com.melsatec.online.APP;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class NetTask extends AsyncTask<Void, Void, String> {

    static final String COOKIES_HEADER = "Set-Cookie";
    public static final String NETWORK_ERROR = "Network not connected";
    static final String website = "http://www.learnsite.example";

    /**
     * urlString is a path appended to website unless setFullUrl(true) is called; params is the
     * request body as an already-serialized JSON string.
     */
    private String urlString = "", params;
    private boolean isPost, saveCookie, withCookie, hasParams, fullUrl = false;
    private SharedPreferences sp;

    public NetTask(String urlString, boolean withCookie, boolean isPost,
                   boolean hasParams, String params, boolean saveCookie) {

        sp = APP.context()
                .getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE);

        this.urlString = urlString;
        this.withCookie = withCookie;
        this.isPost = isPost;
        this.hasParams = hasParams;
        this.params = params;
        this.saveCookie = saveCookie;
    }
    
    /**
     * Shorthand for a POST with a JSON body that both sends and saves cookies, e.g. new
     * NetTask("/app/version/getLatest", json).
     */
    public NetTask(String urlString, String params) {
        this(urlString, true, true, true, params, true);
    }
    
    protected void setFullUrl(boolean fullUrl) {
        this.fullUrl = fullUrl;
    }

    @Override
    protected String doInBackground(Void... voids) {

        ConnectivityManager cm =
                (ConnectivityManager) APP.context()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            try {
                // Holding back the offline result for a second means any retry on NETWORK_ERROR is
                // spaced at least a second apart.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return NETWORK_ERROR;
        }

        HttpURLConnection connection = null;
        String result = null;
        try {
            String fUrl;
            if(fullUrl) {
                fUrl = urlString;
            } else {
                fUrl = website + urlString;
            }
            URL url = new URL(fUrl);
            connection = (HttpURLConnection) url.openConnection();
            if (withCookie) {
                String kejuId = sp.getString("com.melsatec.onlineuser.cookie.kejuId", "");
                String userInfo = sp.getString("com.melsatec.onlineuser.cookie.userInfo", "");
                // The stored userInfo value already ends in ";" (see the save step), so this
                // yields e.g. "userInfo=abc;kejuid=xyz; Path=/"; both lookups default to "", so
                // with nothing saved the header is empty.
                String cookie = userInfo + kejuId;
                connection.setRequestProperty("Cookie", cookie);
            }

            if (isPost) {
                // Timeouts are set only for POST; a GET uses the connection's defaults.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.setRequestMethod("POST");
                String agent = Config.getUA();
                connection.setRequestProperty("User-Agent", agent);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                // setDoOutput must come before getOutputStream; when hasParams is false, the POST
                // goes out without a body once getResponseCode connects.
                connection.setDoOutput(true);

                if(hasParams) {
                    // Opening the output stream connects implicitly, which is why only the GET
                    // branch calls connect().
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
                    writer.write(params);
                    writer.close();
                    wr.close();
                }

            } else {
                connection.connect();
            }

            // getResponseCode also connects if nothing has yet, which covers a POST without a
            // body.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                // readLine drops line breaks, so a multi-line body comes back joined into a single
                // line.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                if (saveCookie) {
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);

                    if (cookiesHeader != null) {
                        SharedPreferences.Editor editor = sp.edit();
                        for (String cookie : cookiesHeader) {
                            // Only the name=value part of userInfo is kept, e.g. "userInfo=abc;
                            // Path=/" is stored as "userInfo=abc;", while the kejuid cookie is
                            // stored whole, with its attributes; both prefix checks are
                            // case-sensitive.
                            if (cookie.startsWith("userInfo")) {
                                editor.putString("com.melsatec.onlineuser.cookie.userInfo", (cookie.split(";"))[0] + ";");
                            } else if (cookie.startsWith("kejuid")) {
                                editor.putString("com.melsatec.onlineuser.cookie.kejuId", cookie); // Save the cookie
                            }
                        }
                        // apply writes to disk asynchronously, but the in-memory preferences
                        // change at once, so a NetTask started afterwards already sends the new
                        // cookies.
                        editor.apply();
                    }
                }
                result = response.toString();
            } else {
                result = NETWORK_ERROR;
            }
        } catch (Exception e) {
            // null marks an exception (bad URL, timeout, I/O error), which callers can tell apart
            // from NETWORK_ERROR for offline or non-200.
            result = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    public void setSaveCookie(boolean saveCookie) {
        this.saveCookie = saveCookie;
    }

    public void setWithCookie(boolean withCookie) {
        this.withCookie = withCookie;
    }
}
