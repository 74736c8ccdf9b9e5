package com.melsatec.online.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoDownload implements Parcelable {

    String url;
    Course course;
    Lesson lesson;

    public VideoDownload(String url, Course course, Lesson lesson) {
        this.url = url;
        this.course = course;
        this.lesson = lesson;
    }

    private VideoDownload(Parcel in) {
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

    public static final Creator<VideoDownload> CREATOR = new Creator<VideoDownload>() {
        @Override
        public VideoDownload createFromParcel(Parcel in) {
            return new VideoDownload(in);
        }

        @Override
        public VideoDownload[] newArray(int size) {
            return new VideoDownload[size];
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
