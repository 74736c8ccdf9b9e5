/*
 * Shows the end-of-exercise summary for a lesson, using the course, lesson and exercises held by
 * the hosting AtyExercise. onCreateView first works out the next lesson from the course table
 * cached in shared preferences. It then shows a blocking progress dialog and posts the number of
 * correct answers. The score views are filled in from that reply, and the dialog is dismissed on
 * success or failure. A second post sends the ids of the exercises answered wrongly, and the
 * return button either opens the next lesson's video or closes the activity.
 */
package com.melsatec.online.ui.exercise;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.ui.BaseFragment;
import com.melsatec.online.ui.video.AtyCustomVideo;
import com.melsatec.online.util.Config;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.PicassoUtil;
import com.melsatec.online.widget.RoundImage;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FgtExerFinish extends BaseFragment {

    private static final String TAG = FgtExerFinish.class.getSimpleName();

    private Lesson nextLesson = null;

    private Lesson lesson;
    private Course course;
    private LogDialog logDialog;
    private View rootView;
    private Button btnReturn;
    private int scoreAdd;
    private JSONArray wrongExerciseID; // 错题集的id


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an AtyExercise, or this cast throws.
        AtyExercise aty = (AtyExercise) getActivity();
        course = aty.getCourse();
        lesson = aty.getLesson();
        ArrayList<Exercise> exercises = aty.getExercises();
        // With no exercise list the activity is closed and no view is created, so neither request
        // is sent.
        if(exercises == null){
            aty.finish();
            return  null;
        }


        // 获取错题集
        wrongExerciseID = aty.getWrongExerciseID();
        // A course table that is missing from preferences or cannot be parsed throws here;
        // nextLesson then stays null and the button only returns to the course table.
        try {
            nextLesson = findNextLesson(lesson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 显示一个进度条
        logDialog = new LogDialog(getActivity());
        logDialog.setCanceledOnTouchOutside(false);
        logDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        logDialog.show();


        rootView = inflater.inflate(R.layout.fgt_exer_finish, container, false);



        RoundImage riUserAvatar = (RoundImage) rootView.findViewById(R.id.user_picture); // 顶部图像
        btnReturn = (Button) rootView.findViewById(R.id.goto_next_lesson); // 返回按钮
        // the layout keeps it disabled until the result is saved, or saving it failed
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextLessonClicked();
            }
        });
        SharedPreferences preferences = getActivity().getSharedPreferences("com.melsatec.online.user.status", Activity.MODE_PRIVATE);
        String url = preferences.getString("com.melsatec.onlineuser.avater", "");

        // Same condition that nextLessonClicked uses to decide between closing the activity and
        // moving on.
        if(nextLesson == null || !nextLesson.canLearn()){
            btnReturn.setText(getActivity().getString(R.string.return_to_course_table));
        }


        PicassoUtil.load(riUserAvatar, url);

        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("idCourse", course.getID());
        map.put("idLesson", lesson.getId());
        map.put("typeLesson", lesson.getType());
        map.put("titleLesson", lesson.getTitle());

        // 计算经验值
        for(Exercise e : exercises){
            if(e.isCorrect()){
                scoreAdd++;
            }
        }
        map.put("scoreXueba", scoreAdd);

        // 发送请求
        OkHttpUtils.post("http://www.learning-site.example/lesson/new", map, TAG, new OkHttpUtils.SimpleOkCallBack() {
            public void onResponse(String s) {
                logDialog.dismiss();
                btnReturn.setEnabled(true);
                try {
                    // All three fields are read before any view is touched, so a reply missing one
                    // of them throws and leaves all four views as laid out.
                    JSONObject returnJSON = new JSONObject(s);
                    String defeat = returnJSON.getString("defeat");
                    int scoreXueba = returnJSON.getInt("scoreXueba");
                    int rank = returnJSON.getInt("rank");

                    TextView tvScoreXuebaAdd = (TextView) rootView.findViewById(R.id.finish_score_xueba);
                    tvScoreXuebaAdd.setText("+"+scoreAdd);
                    TextView tvDefeated = (TextView) rootView.findViewById(R.id.finish_defeat_people_number);
                    tvDefeated.setText(defeat);
                    TextView tvScoreXueba = (TextView) rootView.findViewById(R.id.current_score_Xueba);
                    tvScoreXueba.setText(scoreXueba + "");
                    TextView tvRank = (TextView) rootView.findViewById(R.id.current_rank);
                    tvRank.setText(rank + "");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The button is enabled here too, so the user can still leave when the network fails.
            public void onFailure(IOException e) {
                logDialog.dismiss();
                btnReturn.setEnabled(true);
                Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            }
        });

       // 发送错题集请求

        ArrayMap<String, Object> docData = new ArrayMap<String, Object>();
        docData.put("idCourse", course.getID());
        docData.put("idLesson", lesson.getId());
        docData.put("arrId", wrongExerciseID);

        ArrayMap<String, Object> param = new ArrayMap<String, Object>();
        param.put("doc", new JSONObject(docData).toString());

        // Only failure is handled; a successful reply is ignored and does not touch the dialog or
        // button.
        OkHttpUtils.post("http://www.learning-site.example/data/updateCollected", param, TAG, new OkHttpUtils.SimpleOkCallBack(){
            @Override
            public void onFailure(IOException e) {
                Toast.makeText(getActivity(), "获取错题集失败", Toast.LENGTH_SHORT).show();
            }
        });



        return rootView;
    }


    /**
     * Three outcomes: an open normal lesson starts its video and closes this activity; an open
     * special lesson shows a notice whose confirm button closes the activity; anything else just
     * closes the activity.
     */
    private void nextLessonClicked() {

        if (nextLesson != null && nextLesson.canLearn()) {
            if (!Lesson.TYPE_SPECIAL.equals(nextLesson.getType())) {
                Intent i = new Intent(getActivity(), AtyCustomVideo.class);
                i.putExtra("course", course);
                i.putExtra("lesson", nextLesson);
                startActivity(i);
                getActivity().finish();
            }
            else if (Lesson.TYPE_SPECIAL.equals(nextLesson.getType())) {
                // The dialog needs a live activity as its context, so nothing is shown once the
                // fragment is detached.
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.please_go_to_web_for_exercise)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        } else {
            getActivity().finish();
        }
    }


    /**
     * Loads the course table JSON cached for this course and finds the lesson after oldLesson. If
     * that lesson's _id also appears in the table's optional "audition" array, it is marked
     * learnable. This only ever sets the flag to true, so otherwise it keeps whatever value
     * lessonForCourseTable gave it.
     */
    private Lesson findNextLesson(Lesson oldLesson) throws JSONException {
        SharedPreferences sp = getActivity().getSharedPreferences("com.melsatec.onlineuser.course", Context.MODE_PRIVATE);
        String savedStr = sp.getString(Config.getCourseTableKey(course.getID()), "");

        JSONObject json = new JSONObject(savedStr);

        Lesson next = findNextLessonInner(oldLesson, json);
        if (next == null) {
            // 1. no more lesson;
            next = null;
        }
        else {
            // Only a lesson that was actually found is checked against the audition list.
            JSONArray audition = json.optJSONArray("audition");
            if (audition != null) {
                for (int i=0; i<audition.length(); i+=1) {
                    String lessonID = audition.getJSONObject(i).optString("_id");
                    if (lessonID.equals(next.getId())) {
                        next.setCanLearn(true);
                    }
                }
            }
        }

        return next;
    }


    /**
     * Walks subject, then chapter, then lesson in array order as one flat sequence, and returns
     * the entry right after the lesson whose _id matches. This crosses chapter and subject
     * boundaries: with chapter 1 holding [x, y] and chapter 2 holding [z], y yields z. It returns
     * null when the old lesson is last or not present, and the subject id passed on is that of the
     * subject holding the returned lesson.
     */
    private Lesson findNextLessonInner(Lesson oldLesson, JSONObject json) throws JSONException {
        boolean lessonFound = false;

        JSONArray subjectsJSON = json.getJSONArray("subject");
        for (int subjectIndex = 0;  subjectIndex < subjectsJSON.length(); subjectIndex += 1) {
            JSONObject subjectJSON = (JSONObject) subjectsJSON.get(subjectIndex);
            String subjectID = subjectJSON.getString("_id");

            JSONArray chaptersJSON = subjectJSON.getJSONArray("chapter");
            for (int chapterIndex = 0; chapterIndex < chaptersJSON.length(); chapterIndex += 1) {
                JSONObject chapterJSON = (JSONObject) chaptersJSON.get(chapterIndex);

                JSONArray lessonsJSON = chapterJSON.getJSONArray("lesson");
                for (int lessonIndex = 0; lessonIndex < lessonsJSON.length(); lessonIndex += 1) {
                    JSONObject lessonJSON = lessonsJSON.getJSONObject(lessonIndex);
                    if (lessonFound) {
                        return Lesson.lessonForCourseTable(lessonJSON, subjectID, course);
                    }

                    if (oldLesson.getId().equals(lessonJSON.getString("_id"))) {
                        lessonFound = true;
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected String tag() {
        return TAG;
    }


    /**
     * Plain dialog whose content is the progress layout; onCreate sets it when the dialog is first
     * shown.
     */
    class LogDialog extends Dialog {

        public LogDialog(Context context) {
            super(context);
        }
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.progress_dialog);
        }
    }
}
