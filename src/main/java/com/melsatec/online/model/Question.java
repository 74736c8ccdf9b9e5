/*
 * Holds a question asked in a course, parsed from either a question-list entry or a
 * question-detail response. Both factories first run parseCommon for the shared fields and the
 * time conversion, then add their own fields. The list form keeps the newest and best answers as
 * Answer objects plus the best time. The detail form builds the full Answer list and reads the
 * best answer's id. The Parcel carries name and _id, written and read in that order.
 */
package com.melsatec.online.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import com.melsatec.online.util.Config;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question implements Parcelable {
    public static final String TAG = "Model/Question";
    /**
     * Filled only by fromQuestionDetail, and only when an answer array is present; otherwise it is
     * null.
     */
    public ArrayList<Answer> answer;
    public Answer answerBest;
    Answer answerNewest;
    public String askedAt;
    String answeredAt;
    String bestAt;
    public String avatar;
    /**
     * Length of the answer array in the JSON, or 0 when the array is absent.
     */
    public int answerCount;
    public String bestAnswerId;
    String idCourse;
    public String idLesson;
    public String idData;
    public String content;
    public String idUser;
    public String title;
    public String titleLesson;
    String typeLesson;
    String[] notice;
    public String name;
    public String _id;
    private Question() {

    }



    public static Question fromQuestionDetail(@NonNull JSONObject o){
        Question question = new Question();
        parseCommon(question, o);
        //detail非共同
        JSONArray answerArray = o.optJSONArray("answer");
        // Each element goes through Answer.initFromJson, so missing answer fields get that class's
        // placeholder values.
        if(answerArray != null){
            question.answer = new ArrayList<>();
            for(int i=0;i<answerArray.length();i++){
                question.answer.add(Answer.initFromJson(answerArray.optJSONObject(i)));
            }
        }
        // Here answerBest is read as a string id, whereas fromQuestionList reads the same key as
        // an object. An absent key gives an empty string.
        question.bestAnswerId = o.optString("answerBest","");
        return question;
    }

    private static void parseCommon(Question question, JSONObject o){
        // A failed parse ends differently for each time: askedAt becomes null, answeredAt becomes
        // an empty string, and bestAt in the list parser becomes null.
        String askedTime = o.optString("askedAt", "");
        try {
            question.askedAt = Config.dateTransform(askedTime);
            Log.i(TAG,question.askedAt);
        } catch (ParseException e) {
            question.askedAt = null;
            Log.e(TAG, "Question.askedAt Date is wrong");
        }
        question.idCourse = o.optString("idCourse", "");
        question.titleLesson = o.optString("titleLesson", "");
        question.avatar = o.optString("avatar", "/images/avatar/default.jpg");
        question.content = o.optString("content", "");
        question.title = o.optString("title", "noTitle");
        question._id = o.optString("_id", "");
        question.name = o.optString("name", "");
        String answeredTime = o.optString("answeredAt", "");
        try {
            question.answeredAt = Config.dateTransform(answeredTime);
        } catch (ParseException e) {
            question.answeredAt = "";
        }
        question.idUser = o.optString("idUser", "");
        JSONArray noticeArray = o.optJSONArray("notice");
        if(noticeArray != null){
            int size = noticeArray.length();
            // Copies each notice entry by index. When the notice key is absent, notice stays null
            // rather than becoming an empty array.
            question.notice = new String[size];
            for(int i=0;i<size;i++){
                question.notice[i] = noticeArray.optString(i);
            }
        }
        // typeLesson, idData and idLesson default to null when absent. The other strings default
        // to empty or placeholder text.
        question.typeLesson = o.optString("typeLesson", null);
        JSONArray answerArray = o.optJSONArray("answer");
        if(answerArray != null){
            question.answerCount = answerArray.length();
        }
        question.idData = o.optString("idData", null);
        question.idLesson = o.optString("idLesson", null);
    }

    public static Question fromQuestionList(@NonNull JSONObject o){
        Question question = new Question();
        parseCommon(question, o);

        JSONObject answerObject = o.optJSONObject("answerNewest");
        if(answerObject != null){
            question.answerNewest = Answer.initFromJson(answerObject);
        }
        JSONObject answerBestObject = o.optJSONObject("answerBest");
        if(answerBestObject != null){
            question.answerBest = Answer.initFromJson(answerBestObject);
        }

        // optString without a default gives an empty string for a missing bestAt, and that empty
        // string is then passed to dateTransform.
        String bestTime = o.optString("bestAt");
        try {
            question.bestAt = Config.dateTransform(bestTime);
        } catch (ParseException e) {
            question.bestAt = null;
        }
        return question;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(_id);
    }

    public static final Parcelable.Creator<Question> CREATOR
            = new Parcelable.Creator<Question>() {
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    private Question(Parcel in) {
        name = in.readString();
        _id = in.readString();
    }
}
