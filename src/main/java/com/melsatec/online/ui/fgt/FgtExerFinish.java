/*
 * Shows the end screen after the last exercise and reports the result to the server. It reads the
 * course, lesson, exercises and wrong-answer ids from AtyExercise, counts the correct answers and
 * posts them to "/lesson/new" while a blocking dialog is shown. When that reply arrives, it posts
 * the wrong-answer ids to "/data/updateCollected", closes the dialog, enables the return button
 * and fills in the score, defeat count and rank. It also finds the next lesson in the cached
 * course table, and the button either opens that lesson or closes the activity.
 */
package com.melsatec.online.ui.fgt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.util.Config;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.ui.aty.AtyExercise;
import com.melsatec.online.ui.aty.AtyVideo;
import com.melsatec.online.util.ImageFactory;
import com.melsatec.online.widget.RoundImage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FgtExerFinish extends Fragment {

    private View rootView;
    private Course course;
    private Lesson lesson;
    private Button btnReturn;
    private LogDialog logDialog;
    /**
     * Counts the correct exercises and starts at 0. The same value is sent to the server and later
     * shown as "+N".
     */
    private int scoreAdd;
    /**
     * Ids of the wrongly answered exercises, taken from the activity and sent as "arrId" after the
     * lesson commit returns.
     */
    private JSONArray wrongExerciseID;

    /**
     * Stays null when the current lesson is the last one in the table or the table can't be
     * parsed; the button then closes the activity.
     */
    private Lesson nextLesson = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final AtyExercise aty = (AtyExercise)getActivity();
        course = aty.getCourse();
        lesson = aty.getLesson();
        ArrayList<Exercise> exercises =aty.getExercises();
        // Without exercises there is nothing to score, so the activity is closed and no view is
        // returned.
        if (exercises ==null){
            aty.finish();
            return null;
        }
        wrongExerciseID = aty.getWrongExerciseID();

        // A JSONException here, such as from a cached table that isn't a JSON object, leaves
        // nextLesson null.
        try {
            nextLesson = findNextLesson(lesson);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Not cancellable by touching outside. It stays up until the commit reply arrives, and
        // until then btnReturn has no click listener.
        logDialog = new LogDialog(getActivity());
        logDialog.setCanceledOnTouchOutside(false);
        logDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        logDialog.show();
        rootView =  inflater.inflate(R.layout.fgt_exer_finish, container, false);

        RoundImage riUserAvatar = (RoundImage)rootView.findViewById(R.id.user_picture);
        btnReturn = (Button)rootView.findViewById(R.id.goto_next_lesson);
        SharedPreferences settings = getActivity().getSharedPreferences("com.melsatec.online.user.status",Context.MODE_PRIVATE);
        String url = settings.getString("com.melsatec.onlineuser.avater","");
        // The button label shows the return text when there is no next lesson or the next lesson
        // can't be learned.
        if (nextLesson == null || !nextLesson.canLearn()){ // 已经是最后一节课了
            btnReturn.setText(getActivity().getString(R.string.return_to_course_table));
        }

        ImageFactory.showImage(riUserAvatar,url,true);
        JSONObject paraJSON = new JSONObject();

        try {
            paraJSON.put("idCourse",course.getID());
            paraJSON.put("idLesson",lesson.getId());
            paraJSON.put("typeLesson",lesson.getType());
            paraJSON.put("titleLesson",lesson.getTitle());
            // Each exercise flagged correct adds 1; for example, 3 correct out of 5 sends
            // "scoreXueba": 3.
            for (Exercise e :exercises){
                if (e.isCorrect()){
                    scoreAdd +=1;
                }
            }
            paraJSON.put("scoreXueba",scoreAdd);
            String params = paraJSON.toString();
            // Results are shown from onPostExecute of this task, so the view, course and lesson
            // fields must be set before this call.
            new ExerciseCommitTask(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Handles only a learnable next lesson whose type is "kjv" or "kjUpload". Any other type does
     * nothing on click.
     */
    private void nextLessonClicked() {
        if (nextLesson != null && nextLesson.canLearn()){
            // A video lesson opens AtyVideo with the course and next lesson as extras, then closes
            // this activity.
            if ("kjv".equals(nextLesson.getType())){
                Intent i = new Intent(getActivity(), AtyVideo.class);
                i.putExtra("course",course);
                i.putExtra("lesson",nextLesson);
                startActivity(i);
                getActivity().finish();
            }else if ("kjUpload".equals(nextLesson.getType())){
                if (getActivity() != null){
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.set_password)
                            .setPositiveButton(R.string.dayi, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    getActivity().finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }

            }
        }else{
            // With no learnable next lesson, the button only closes the activity and returns to
            // the previous screen.
            getActivity().finish();
        }
    }

    /**
     * Parses the course table cached for this course id. The next lesson is marked learnable if
     * its id appears in the "audition" array.
     */
    private Lesson findNextLesson(Lesson oldLesson) throws JSONException {
        SharedPreferences sp = getActivity().getSharedPreferences("com.melsatec.onlineuser.course", Context.MODE_PRIVATE);
        String savedStr = sp.getString(Config.getCourseTableKey(course.getID()),"");
        JSONObject json = new JSONObject(savedStr);
        Lesson next = findNextLessonInner(oldLesson,json);
        if (next == null)
            next = null;
        else {
            // Lessons missing from "audition" keep the learnable flag that lessonForCourseTable
            // gave them.
            JSONArray audition = json.optJSONArray("audition");
            if (audition != null){
                for (int i=0;i < audition.length();i++){
                    JSONObject object = audition.getJSONObject(i);
                    String lessonID = object.optString("_id");
                    if (lessonID.equals(next.getId()))
                        next.setCanLearn(true);
                }
            }
        }

        return next;
    }

    /**
     * Walks subject, then chapter, then lesson in order as one flat sequence and returns the entry
     * after the old lesson's id. The next lesson can therefore come from the following chapter or
     * subject.
     */
    private Lesson findNextLessonInner(Lesson oldLesson,JSONObject json) throws JSONException {
        boolean lessonFound = false;
        JSONArray jsubject = json.getJSONArray("subject");
        for (int i=0;i<jsubject.length();i++){
            JSONObject subject = (JSONObject)jsubject.get(i);
            String subjectID = subject.getString("_id");
            JSONArray jchapter = subject.getJSONArray("chapter");
            for (int j=0;j<jchapter.length();j++){
                JSONObject chapter = (JSONObject)jchapter.get(j);
                JSONArray jlesson = chapter.getJSONArray("lesson");
                for (int k=0;k<jlesson.length();k++){
                    JSONObject lessonJSON = jlesson.getJSONObject(k);
                    // Checked before the id match, so the lesson directly after the match is
                    // returned. It is null when the old lesson is last or not present.
                    if (lessonFound)
                        return Lesson.lessonForCourseTable(lessonJSON,subjectID,course);
                    if (oldLesson.getId().equals(lessonJSON.getString("_id")))
                        lessonFound = true;
                }
            }
        }

        return null;
    }

    /**
     * Commits the finished lesson. Its reply triggers the wrong-answer upload and unlocks the
     * return button.
     */
    private class ExerciseCommitTask extends NetTask {

        public ExerciseCommitTask(String params) {
            super("/lesson/new", params);
        }

        @Override
        protected void onPostExecute(String result) {
            // The reply can arrive after the fragment has left its activity. In that case the
            // reply is ignored, and the dialog is dismissed in onDestroyView.
            if (getActivity() != null) {
                JSONObject paraJSON = new JSONObject();
                try {
                    JSONObject docJSON = new JSONObject();
                    docJSON.put("idCourse", course.getID());
                    docJSON.put("idLesson", lesson.getId());
                    // The wrong-answer upload is sent whatever the commit result was, including a
                    // network failure.
                    docJSON.put("arrId", wrongExerciseID);
                    paraJSON.put("doc", docJSON.toString());
                    new NetTask("/data/updateCollected", paraJSON.toString()) {

                        @Override
                        protected void onPostExecute(String result) {
                            if (getActivity() != null) {
                                if (result == null || !result.equals("ok")) {
                                    Toast.makeText(getActivity(), "获取错题集失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }.execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs before the result is parsed, so the button works even when the reply is
                // missing or malformed.
                logDialog.dismiss();
                btnReturn.setEnabled(true);
                btnReturn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextLessonClicked();
                    }
                });
                // A null result or the "Network not connected" string both show the same network
                // toast.
                if (result != null && !result.equals("Network not connected")) {
                    try {
                        JSONObject returnJSON = new JSONObject(result);
                        String defeat = returnJSON.getString("defeat");
                        int scroeXueba = returnJSON.getInt("scoreXueba");
                        int rank = returnJSON.getInt("rank");
                        TextView tvScoreXuebaAdd = (TextView)rootView.findViewById(R.id.finish_score_xueba);
                        // Shows the locally counted gain, not a server value; the server's running
                        // total goes into current_score_Xueba.
                        tvScoreXuebaAdd.setText("+" + scoreAdd);
                        TextView tvDefeated = (TextView)rootView.findViewById(R.id.finish_defeat_people_number);
                        tvDefeated.setText(defeat);
                        TextView tvScoreXueba = (TextView)rootView.findViewById(R.id.current_score_Xueba);
                        tvScoreXueba.setText(scroeXueba+"");
                        TextView tvRank = (TextView)rootView.findViewById(R.id.current_rank);
                        tvRank.setText(rank+"");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The commit reply may come only after the fragment is detached, so the dialog goes here.
        if (logDialog != null) logDialog.dismiss();
    }

    /**
     * Plain dialog with a fixed layout, shown while the lesson commit is in flight.
     */
    class LogDialog extends Dialog {

        public LogDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.select_dialog_item_material);
        }
    }
}
