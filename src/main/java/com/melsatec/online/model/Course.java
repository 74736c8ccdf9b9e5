/*
 * Describes one enrolled or trial course for display, created from course JSON, from explicit
 * values or from a Parcel. fromJSON marks trial courses in two ways: it prefixes the title and it
 * sets the on flag to false. The Lesson factories later copy that flag into each lesson's
 * canLearn. The Parcel layout writes the strings first, then the three counters, then on as an
 * int.
 */
package com.melsatec.online.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melsatec.online.APP;
import com.melsatec.online.R;

import org.json.JSONObject;

public class Course implements Parcelable{
    private String title;
    private String endDate;
    private String ID;
    private int totalLesson;
    private int scoreXueba;
    private int lessonLearned;
    /**
     * False for trial courses. The public constructor never sets it, so courses built that way
     * stay false.
     */
    private boolean on = false;

    private Course(){

    }

    private Course(Parcel in) {
        title = in.readString();
        endDate = in.readString();
        ID = in.readString();
        totalLesson = in.readInt();
        scoreXueba = in.readInt();
        lessonLearned = in.readInt();
        on = in.readInt() == 1;
    }

    public Course(String title, String endDate, String picID, int totalLesson, int scoreXueba, int lessonLearned) {
        this.title = title;
        this.endDate = endDate;
        ID = picID;
        this.totalLesson = totalLesson;
        this.scoreXueba = scoreXueba;
        this.lessonLearned = lessonLearned;
    }

    /**
     * optInt returns 0 and optString returns an empty string for absent keys, so missing counters
     * read as zero. When on is false the title gets the localized trial label in parentheses:
     * "Grammar" becomes "(" + label + ")Grammar".
     */
    public static Course fromJSON(JSONObject course, boolean on){
        Course c = new Course();
        c.lessonLearned = course.optInt("lessonLearned");
        c.scoreXueba = course.optInt("scoreXueba");
        c.ID = course.optString("id");
        c.title = course.optString("title");
        c.totalLesson = course.optInt("totalLesson");
        if(!on) {
            c.title = "(" + APP.context().getString(R.string.trial) + ")" + c.title;
        }
        String endDate = course.optString("graduatedAt");
        // Keeps the first ten characters of graduatedAt. A value of ten characters or fewer,
        // including an absent one, leaves endDate null.
        if(endDate.length() > 10){
            c.endDate = endDate.substring(0, 10);
        }
        c.on = on;
        return c;
    }

    public String getTitle() {
        return title;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getID() {
        return ID;
    }

    public int getTotalLesson() {
        return totalLesson;
    }

    public boolean isOn() {
        return on;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(endDate);
        out.writeString(ID);
        out.writeInt(totalLesson);
        out.writeInt(scoreXueba);
        out.writeInt(lessonLearned);
        out.writeInt(on ? 1 : 0);
    }

    public static final Parcelable.Creator<Course> CREATOR
            = new Parcelable.Creator<Course>() {
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        public Course[] newArray(int size) {
            return new Course[size];
        }
    };
}
