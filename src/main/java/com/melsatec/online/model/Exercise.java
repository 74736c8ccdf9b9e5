/*
 * Represents one exercise with its correct answer, options and per-option stat strings. It also
 * holds the learner's chosen answer and the collected and correct flags that are set during
 * practice. fromJson builds it strictly from server JSON, and setOption can replace the options
 * with a localized two-item true/false list. Parcelling writes content, id, answer, type, the two
 * string lists, tip and idLesson in a fixed order that the Parcel constructor reads back.
 */
package com.melsatec.online.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melsatec.online.APP;
import com.melsatec.online.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Exercise implements Parcelable {
    String content;
    String id;
    String answer;
    /**
     * The learner's chosen answer. It stays null until setMyAnswer is called.
     */
    String myAnswer;
    String type;
    ArrayList<String> option;
    ArrayList<String> stat;
    String tip;
    String idLesson;
    boolean collected = false;
    boolean isCorrect = false;

    private Exercise(){

    }

    /**
     * readStringList fills a list that must already exist, so each list is created first.
     */
    private Exercise(Parcel in){
        content = in.readString();
        id = in.readString();
        answer = in.readString();
        type = in.readString();
        option = new ArrayList<>();
        in.readStringList(option);
        stat = new ArrayList<>();
        in.readStringList(stat);
        tip = in.readString();
        idLesson = in.readString();
    }

    public static final Parcelable.Creator<Exercise> CREATOR
            = new Parcelable.Creator<Exercise>() {
        public Exercise createFromParcel(Parcel in) {
            return new Exercise(in);
        }

        public Exercise[] newArray(int size) {
            return new Exercise[size];
        }
    };

    public Exercise(String content, String id, String answer, String type, ArrayList<String> option, ArrayList<String> stat, String tip, String idLesson) {
        this.content = content;
        this.id = id;
        this.answer = answer;
        this.type = type;
        this.option = option;
        this.stat = stat;
        this.tip = tip;
        this.idLesson = idLesson;
        myAnswer = null;
    }

    /**
     * Uses the throwing getters, so a missing content, _id, answer, type, tip, idLesson, option or
     * stat key makes the whole call throw JSONException instead of returning a partial exercise.
     * Both arrays are converted first, so a bad array fails before any object is made.
     */
    public static Exercise fromJson(JSONObject exerciseJSON) throws JSONException {
        ArrayList<String> option = parseJSONArray2StringArray(exerciseJSON.getJSONArray("option"));
        ArrayList<String> stat = parseJSONArray2StringArray(exerciseJSON.getJSONArray("stat"));
        Exercise e = new Exercise();
        e.content = exerciseJSON.getString("content");
        e.id = exerciseJSON.getString("_id");
        e.answer = exerciseJSON.getString("answer");
        e.type = exerciseJSON.getString("type");
        e.option = option;
        e.stat = stat;
        e.tip = exerciseJSON.getString("tip");
        e.idLesson = exerciseJSON.getString("idLesson");
        return e;
    }

    /**
     * Copies each element into a new list in index order. An empty array gives an empty list,
     * never null. Example: ["A","B"] gives a list of size 2 holding A then B.
     */
    private static ArrayList<String> parseJSONArray2StringArray(JSONArray array) throws JSONException{
        int count = 0;
        int length = array.length();
        ArrayList<String> vals = new ArrayList<>();
        if(length > 0) {
            while (count<length) {
                vals.add(array.getString(count));
                count += 1;
            }
        }
        return vals;
    }

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public String getAnswer() {
        return answer;
    }

    public String getType() {
        return type;
    }

    public ArrayList<String> getStat() {
        return stat;
    }

    public ArrayList<String> getOption() {
        return option;
    }

    public String getTip() {
        return tip;
    }

    public String getIdLesson() {
        return idLesson;
    }

    /**
     * Replaces any existing options with exactly two localized entries: the true label at index 0
     * and the false label at index 1. stat is left unchanged.
     */
    public void setOption() {
        ArrayList<String> s = new ArrayList<>();
        s.add(APP.context().getString(R.string.exercist_option_true));
        s.add(APP.context().getString(R.string.exercist_option_false));
        option = s;
    }

    public void setIsCorrect(boolean isCorrect) {
        this.isCorrect = isCorrect;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(content);
        out.writeString(id);
        out.writeString(answer);
        out.writeString(type);
        // The lists come after answer and type and before tip. Any change to this order needs the
        // same change in the Parcel constructor.
        out.writeStringList(option);
        out.writeStringList(stat);
        out.writeString(tip);
        out.writeString(idLesson);
    }

    public String getMyAnswer() {
        return myAnswer;
    }

    public void setMyAnswer(String myAnswer) {
        this.myAnswer = myAnswer;
    }
}
