package com.dalvevio.PicMessages.PagerAdapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a message list: a picture message, or an ad row when type is "Adview".
 */
public class PostListNews implements Parcelable {
    /** FAV: 1 when the message is starred. */
    public int favorite;
    /** IS_NEW: 1 until the message is viewed. */
    public int newFlag;
    /** Stares: the sum of the stars given. */
    public int stars;
    /** UsersRate: how many users rated. */
    public int usersRate;
    public String objectId;
    /** AUTHER: the author's nickname. */
    public String author;
    public String categoryId;
    public String type;

    public PostListNews(Parcel in) {
        favorite = in.readInt();
        newFlag = in.readInt();
        stars = in.readInt();
        usersRate = in.readInt();
        objectId = in.readString();
        author = in.readString();
        categoryId = in.readString();
        type = in.readString();
    }

    public void setListe(int FAV, int IS_NEW, int Stares, int UsersRate, String objectId, String AUTHER, String MSG_CAT) {
        favorite = FAV;
        newFlag = IS_NEW;
        stars = Stares;
        usersRate = UsersRate;
        this.objectId = objectId;
        author = AUTHER;
        categoryId = MSG_CAT;
    }

    public void setAdListe(String objectId) {
        this.objectId = objectId;
        type = "Adview";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(favorite);
        dest.writeInt(newFlag);
        dest.writeInt(stars);
        dest.writeInt(usersRate);
        dest.writeString(objectId);
        dest.writeString(author);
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
