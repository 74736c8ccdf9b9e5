/*
 * A download request for one lesson's video, made Parcelable so it can travel in an Intent or
 * Bundle. It is rebuilt field by field from the parcel; Course and Lesson travel as nested
 * Parcelables.
 */
package com.melsatec.online.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadTask implements Parcelable {

    String url;
    Course course;
    Lesson lesson;

    public DownloadTask(String url, Course course, Lesson lesson) {
        this.url = url;
        this.course = course;
        this.lesson = lesson;
    }

    /**
     * Reads in the same order writeToParcel writes: url, course, lesson. Each class loader is the
     * one Android uses to find that type's CREATOR.
     */
    private DownloadTask(Parcel in) {
        url = in.readString();
        course = in.readParcelable(Course.class.getClassLoader());
        lesson = in.readParcelable(Lesson.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeParcelable(course, 0);
        out.writeParcelable(lesson, 0);
    }

    public static final Creator<DownloadTask> CREATOR = new Creator<DownloadTask>() {
        @Override
        public DownloadTask createFromParcel(Parcel in) {
            return new DownloadTask(in);
        }

        @Override
        public DownloadTask[] newArray(int size) {
            return new DownloadTask[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public Course getCourse() {
        return course;
    }

    public Lesson getLesson() {
        return lesson;
    }
}
