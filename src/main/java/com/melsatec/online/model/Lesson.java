/*
 * Models one lesson entry for a course, combining server data with local state. That state covers
 * whether the lesson is learned, whether it may be learned, and its download status and progress.
 * Three factories read different JSON shapes: week-plan entries take the id from idLesson,
 * course-table entries take it from _id with the subject id supplied by the caller, and trial
 * entries take it from _id. Each factory copies canLearn from the owning course's on flag. The
 * Parcel stores all fields, including the download state, in a fixed order.
 */
package com.melsatec.online.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Lesson implements Parcelable {
    public static final String TYPE_SPECIAL = "kjUpload";
    public static final String TYPE_COMMON = "kjv";

    /**
     * Download states kept in status, and a new lesson starts at COMMON. They are plain ints, so
     * setStatus stores whatever int it is given.
     */
    public static final int COMMON = 1;
    public static final int WAIT = 2;
    public static final int DOWNLOAD = 3;
    public static final int PAUSE = 4;
    public static final int FINISH = 5;
    int status = COMMON;
    int downProgress = 0;
    private String title;
    private String id;
    private String idSubject;
    private boolean progress;
    private String type;
    private boolean learned;
    /**
     * Defaults to false, so a lesson from the public constructor cannot be learned until
     * setCanLearn(true) is called.
     */
    private boolean canLearn = false;

    private Lesson(){

    }

    private Lesson(Parcel in){
        title = in.readString();
        id = in.readString();
        idSubject = in.readString();
        // progress and learned travel as single bytes, while canLearn travels as an int, matching
        // writeToParcel. Any nonzero byte reads back as true.
        progress = in.readByte() != 0;
        type = in.readString();
        learned = in.readByte() != 0;
        status = in.readInt();
        downProgress = in.readInt();
        canLearn = in.readInt() == 1;
    }


    /**
     * Does not set canLearn, status or downProgress, so they stay at false, COMMON and 0.
     */
    public Lesson(String title, String id, String idSubject, boolean progress, String type) {
        this.title = title;
        this.id = id;
        this.idSubject = idSubject;
        this.progress = progress;
        this.type = type;
        this.learned = false;
    }

    /**
     *    { idLesson: '54c2e4faa2ac2803d17cc4e0',
        idSubject: '54c2e4faa2ac2803d17cc4f4',
        title: 'Singular Past',
        progress: true,
        type: 'kjv'
        }
     */
    public static Lesson lessonForWeekPlan(JSONObject json, Course course){
        // A missing progress key defaults to true. course must be non-null because isOn is called
        // on it. learned always starts false whatever the JSON says.
        Lesson l = new Lesson();
        l.title = json.optString("title");
        l.id = json.optString("idLesson");
        l.idSubject = json.optString("idSubject");
        l.progress = json.optBoolean("progress", true);
        l.type = json.optString("type");
        l.learned = false;
        l.canLearn = course.isOn();
        return l;
    }

    /**
     * { _id: '54c2e4faa2ac2803d17cc4e0',
     *   idSubject: '54c2e4faa2ac2803d17cc4f4',
     *   title: 'Singular Past',
     *   progress: true,
     *   type: 'kjv' }
     */
    public static Lesson lessonForCourseTable(JSONObject json, String subjectId, Course course){
        // The subject id comes from the subjectId argument, not from the JSON, so any idSubject
        // key in the entry is ignored.
        Lesson l = new Lesson();
        l.title = json.optString("title");
        l.id = json.optString("_id");
        l.idSubject = subjectId;
        l.progress = json.optBoolean("progress", true);
        l.type = json.optString("type");
        l.learned = false;
        l.canLearn = course.isOn();
        return l;
    }

    /**
     *     { _id: '54c2e4faa2ac2803d17cc4e0',
     *   idSubject: '54c2e4faa2ac2803d17cc4f4',
     *   progress: true,
     *   type: 'kjUpload',
     *         title: 'Singular Past',
     *   idLesson: '54c2e4fae64c80a0c931e650',
     *   order: 0,
     *   isShare: false,
     *   order_infrom: 0,
     *   buy: true 课程章节中的试听
     *   }
     */
    public static Lesson lessonForTrial(JSONObject json, Course course){
        // Reads the same keys as the course-table factory, except that idSubject comes from the
        // JSON. Other keys such as buy, order and isShare are not read.
        Lesson l = new Lesson();
        l.title = json.optString("title");
        l.id = json.optString("_id");
        l.idSubject = json.optString("idSubject");
        l.progress = json.optBoolean("progress", true);
        l.type = json.optString("type");
        l.learned = false;
        l.canLearn = course.isOn();
        return l;
    }


    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getIdSubject() {
        return idSubject;
    }

    public boolean isProgress() {
        return progress;
    }

    public String getType() {
        return type;
    }

    public boolean isLearned() {
        return learned;
    }

    public boolean canLearn() {
        return canLearn;
    }

    public void setCanLearn(boolean canLearn) {
        this.canLearn = canLearn;
    }

    public void setLearned(boolean learned) {
        this.learned = learned;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDownProgress() {
        return downProgress;
    }

    public void setDownProgress(int downProgress) {
        this.downProgress = downProgress;
    }

    public static final Parcelable.Creator<Lesson> CREATOR
            = new Parcelable.Creator<Lesson>() {
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match Lesson(Parcel): title, id, idSubject, progress, type, learned,
        // status, downProgress, canLearn.
        out.writeString(title);
        out.writeString(id);
        out.writeString(idSubject);
        out.writeByte((byte) (progress ? 1 : 0));
        out.writeString(type);
        out.writeByte((byte) (learned ? 1 : 0));
        out.writeInt(status);
        out.writeInt(downProgress);
        out.writeInt(canLearn ? 1 : 0);
    }
}
