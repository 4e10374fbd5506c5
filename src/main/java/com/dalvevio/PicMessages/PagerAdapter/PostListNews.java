package com.dalvevio.PicMessages.PagerAdapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a message list: a picture message, or an ad row when type is "Adview". The short
 * field names are the ones the lists and the viewer read.
 */
public class PostListNews implements Parcelable {
    /** FAV: 1 when the message is starred. */
    public int a;
    /** IS_NEW: 1 until the message is viewed. */
    public int newFlag;
    /** Stares: the sum of the stars given. */
    public int g;
    /** UsersRate: how many users rated. */
    public int f;
    public String objectId;
    /** AUTHER: the author's nickname. */
    public String d;
    public String categoryId;
    public String type;

    public PostListNews(Parcel in) {
        a = in.readInt();
        newFlag = in.readInt();
        g = in.readInt();
        f = in.readInt();
        objectId = in.readString();
        d = in.readString();
        categoryId = in.readString();
        type = in.readString();
    }

    public void setListe(int FAV, int IS_NEW, int Stares, int UsersRate, String objectId, String AUTHER, String MSG_CAT) {
        a = FAV;
        newFlag = IS_NEW;
        g = Stares;
        f = UsersRate;
        this.objectId = objectId;
        d = AUTHER;
        categoryId = MSG_CAT;
    }

    public void setAdListe(String objectId) {
        this.objectId = objectId;
        type = "Adview";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(a);
        dest.writeInt(newFlag);
        dest.writeInt(g);
        dest.writeInt(f);
        dest.writeString(objectId);
        dest.writeString(d);
        dest.writeString(categoryId);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PostListNews> CREATOR = new Creator<PostListNews>() {
        @Override
        public PostListNews createFromParcel(Parcel in) {
            return new PostListNews(in);
        }

        @Override
        public PostListNews[] newArray(int size) {
            return new PostListNews[size];
        }
    };
}
