/*
 * Holds one answer to a question, built either from server JSON or from a Parcel. initFromJson
 * fills every field with optString, so absent keys give fixed placeholder text instead of null,
 * and it converts the answer time through Config.dateTransform. writeToParcel and the private
 * Parcel constructor must keep the same field order, because the Parcel carries no field names.
 */
package com.melsatec.online.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import com.melsatec.online.util.Config;

import java.text.ParseException;

import org.json.JSONObject;

public class Answer implements Parcelable {
    public String answerAt;
    public String content;
    public String idCourse;
    public String idQuestion;
    public String idUser;
    public String userName;
    public String _id;
    public String avatar;
    private Answer() {

    }

    /**
     * Key names differ from field names: userName comes from "name" and answerAt comes from
     * "answeredAt". A missing answeredAt passes an empty string to dateTransform.
     */
    public static Answer initFromJson(@NonNull JSONObject o) {
        Answer answer = new Answer();
        answer.idQuestion = o.optString("idQuestion", "unknown idQuestion");
        answer.userName = o.optString("name", "unknown user");
        answer.idCourse = o.optString("idCourse", "unknown course");
        answer.content = o.optString("content", "unknown content");
        answer.avatar = o.optString("avatar", "/images/avatar/default.jpg");
        answer._id = o.optString("_id","null id");
        answer.idUser = o.optString("idUser","null");
        String answeredTime = o.optString("answeredAt", "");
        try {
            answer.answerAt = Config.dateTransform(answeredTime);
        } catch (ParseException e) {
            // A time that fails to parse leaves answerAt null rather than a placeholder, so code
            // that reads answerAt must handle null.
            answer.answerAt = null;
            Log.e("Model/Answer", "Question.askedAt Date is wrong");
        }
        return answer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here is idQuestion, userName, answerAt, idCourse, content, avatar, _id,
        // idUser, and the Parcel constructor reads in exactly this order.
        out.writeString(idQuestion);
        out.writeString(userName);
        out.writeString(answerAt);
        out.writeString(idCourse);
        out.writeString(content);
        out.writeString(avatar);
        out.writeString(_id);
        out.writeString(idUser);
    }

    public static final Parcelable.Creator<Answer> CREATOR
            = new Parcelable.Creator<Answer>() {
        public Answer createFromParcel(Parcel in) {
            return new Answer(in);
        }

        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };

    private Answer(Parcel in) {
        idQuestion = in.readString();
        userName = in.readString();
        answerAt = in.readString();
        idCourse = in.readString();
        content = in.readString();
        avatar = in.readString();
        _id = in.readString();
        idUser = in.readString();
    }
}
