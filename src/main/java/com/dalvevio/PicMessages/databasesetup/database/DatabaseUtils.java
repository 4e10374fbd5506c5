/*
 * Static helpers over an SQLite database holding message categories (MSG_CAT), messages
 * (MESSAGES), ratings (RATE) and uploaded image URIs (uploadImage). Category queries map rows to
 * CategoryItem through cursorToCategoryList. Message queries select FAV, IS_NEW, Stares,
 * UsersRate, objectId, AUTHER, MSG_CAT as their leading columns and hand the cursor to
 * cursorToMessageList, which builds PostListNews entries and inserts ad entries for non-premium
 * users. Read state lives in IS_NEW on both tables: marking a message read clears its category's
 * flag once no unread, undeleted message remains there. Each method takes an open database from
 * the caller, and the class holds no state.
 */
package com.dalvevio.PicMessages.databasesetup.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Parcel;

import com.dalvevio.PicMessages.PagerAdapter.CategoryItem;
import com.dalvevio.PicMessages.PagerAdapter.PostListNews;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.utils.CrashReporter;
import com.dalvevio.PicMessages.utils.Logger;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DatabaseUtils {

    /**
     * Returns the categories of one id group; any exception is reported and an empty list
     * returned, so the result is never null.
     */
    public static ArrayList<CategoryItem> SmsCatogrey(SQLiteDatabase db, int group) {
        ArrayList<CategoryItem> arrayList = null;
        try {
            // The range is built by appending digits to group, not by arithmetic: group 3 gives
            // "_id<350 and _id>=300", so the categories of group g hold ids g00 to g49. A
            // negative group yields a different text range.
            Cursor cursor = db.rawQuery("SELECT ParseId,IS_NEW,NAME FROM MSG_CAT " +
                    " WHERE _id<" + group + "50 and _id>=" + group + "00", null);

            cursor.moveToFirst();
            // cursorToCategoryList moves to the first row itself and closes the cursor.
            arrayList = cursorToCategoryList(cursor);
        } catch (Exception e) {
            CrashReporter.sendCrachCatch(e, "DatabaseUtils:SmsCatogrey");
            return new ArrayList<CategoryItem>();

        }
        return arrayList;

    }

    /**
     * Looks up the ParseId for an exact name; with duplicate names the first row wins, and with no
     * match getString on the empty cursor throws to the caller, as there is no try block here.
     */
    public static String CatogreyId(SQLiteDatabase db, String catogreyName) {
        Logger.i("databasesetup.utils", "catogreyName = " + catogreyName);
        Cursor cursor = db.rawQuery("SELECT ParseId AS _id FROM MSG_CAT " +
                "WHERE NAME=?", new String[]{String.valueOf(catogreyName)});
        cursor.moveToFirst();
        String id = cursor.getString(0);
        cursor.close();
        return id;
    }

    /**
     * ParseId is aliased to _id because Android cursor adapters require an _id column; the cursor
     * is returned open and the caller must close it.
     */
    public static Cursor SmsCat(SQLiteDatabase db) {
        return db.rawQuery("SELECT NAME,ParseId AS _id FROM MSG_CAT " +
                "", null);
    }

    /**
     * Maps ParseId to NAME in query order; a repeated ParseId keeps its first position in the
     * LinkedHashMap but takes the later name.
     */
    public static LinkedHashMap<String, String> SmsCatHashObjectId(SQLiteDatabase db) {
        LinkedHashMap<String, String> Objects = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery("SELECT ParseId AS _id,NAME " +
                " FROM MSG_CAT " +
                "", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Objects.put(cursor.getString(0), cursor.getString(1));
            Logger.i("databasesetup.utils", cursor.getString(0) + "  //  " + cursor.getString(1));
            cursor.moveToNext();
        }
        cursor.close();
        return Objects;
    }

    /**
     * Builds Parse pointer objects of class "CAT" carrying only their objectId, without fetching
     * data. Unlike SmsCatogrey, a failure here returns null rather than an empty list.
     */
    public static ArrayList<ParseObject> SmsCatParseObjectArray(SQLiteDatabase db) {
        ArrayList<ParseObject> Objects = null;
        try {
            Cursor cursor = db.rawQuery("SELECT ParseId " +
                    " FROM MSG_CAT " +
                    "", null);

            cursor.moveToFirst();
            Objects = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                Objects.add((ParseObject.createWithoutData("CAT", cursor.getString(0))));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Objects = null;
        }
        return Objects;
    }


    /**
     * IS_NEW is aliased to _id but still read by index 2. No matching row makes getString throw,
     * so the method then reports the error and returns null.
     */
    public static CategoryItem ListeCatogreyIds(SQLiteDatabase db, String ObjectId) {
        CategoryItem MessagesCat = new CategoryItem();
        try {
            Cursor cursor = db.rawQuery("SELECT NAME,ParseId,IS_NEW AS _id" +
                    " FROM MSG_CAT " +
                    "  WHERE ParseId=?", new String[]{String.valueOf(ObjectId)});
            cursor.moveToFirst();
            MessagesCat.name = cursor.getString(0);
            MessagesCat.isNew = cursor.getInt(2);
            MessagesCat.parseId = cursor.getString(1);

            cursor.close();

        } catch (Exception e) {
            CrashReporter.sendCrachCatch(e, "DatabaseUtils:Catogreyid");
            return null;
        }
        return MessagesCat;

    }


    public static ArrayList<PostListNews> getMessageById(SQLiteDatabase db, String objectIds) {
        Cursor cursor = db.rawQuery("Select " +
                " FAV,IS_NEW,Stares,UsersRate,objectId,AUTHER,MSG_CAT" +
                " FROM MESSAGES  WHERE objectId=?", new String[]{String.valueOf(objectIds)});
        cursor.moveToFirst();
        return cursorToMessageList(cursor);
    }

    /**
     * Expects columns in the order ParseId, IS_NEW, NAME. A RuntimeException mid-loop is reported
     * and the rows read so far are returned; the cursor is closed either way.
     */
    private static ArrayList<CategoryItem> cursorToCategoryList(Cursor cursor) {
        ArrayList<CategoryItem> list = new ArrayList<>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CategoryItem Catog = new CategoryItem();
                Catog.name = cursor.getString(2);
                Catog.isNew = cursor.getInt(1);
                Catog.parseId = cursor.getString(0);
                list.add(Catog);
                cursor.moveToNext();
            }
        } catch (RuntimeException e) {
            DatabaseManager.getInstance().
                    sendErorrtoParse(e, "DatabaseUtils.cursorCatToList");
        }
        cursor.close();
        return list;
    }

    /**
     * Pages messages of one category newest first, 60 at a time. objectIdScroolTo names the last
     * message already shown; its _id becomes the anchor, and if it is missing or deleted the
     * anchor stays 0 and the first page is returned.
     */
    public static ArrayList<PostListNews> SmsMseges(SQLiteDatabase db, String objectId, String objectIdScroolTo) {
        int id = 0;
        Cursor cursor = db.query("MESSAGES", new String[]{"_id"},
                "objectId=?" + " AND " + "deleted" + "=?",
                new String[]{objectIdScroolTo, 0 + ""}, null, null, null);
        // An anchor whose _id is actually 0 is indistinguishable from no anchor.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(0);
        }
        cursor.close();

        try {
            // Without an anchor the filter is _id!=0 with no offset. With one, _id<=anchor plus
            // OFFSET 1 skips the anchor row itself: an anchor of _id 500 returns up to 60 rows
            // from 499 downward.
            String RawQuer = "Select " +
                    " FAV,IS_NEW,Stares,UsersRate,objectId,AUTHER,MSG_CAT" +
                    " FROM MESSAGES " +
                    " where" +
                    " MSG_CAT=?" + " AND " + "deleted" + "='0'" + " AND " +
                    ((id == 0) ? " _id!=" + 0 : " _id<=" + id) + " ORDER BY " + "_id" + " DESC LIMIT " + 60 + " " +
                    ((id == 0) ? "" : "OFFSET 1");

            cursor = db.rawQuery(RawQuer, new String[]{String.valueOf(objectId)});
            cursor.moveToFirst();
        } catch (RuntimeException e) {
            e.printStackTrace();
            DatabaseManager.getInstance().
                    sendErorrtoParse(e, "DatabaseUtils.SmsMseges");
        }

        return cursorToMessageList(cursor);
    }

    /**
     * Reads column indexes 0 to 6 in the order FAV, IS_NEW, Stares, UsersRate, objectId, AUTHER,
     * MSG_CAT; extra columns are ignored. Each entry gets its own Parcel from Parcel.obtain().
     */
    private static ArrayList<PostListNews> cursorToMessageList(Cursor cursor) {
        ArrayList<PostListNews> list = new ArrayList<>();
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {


                while (!cursor.isAfterLast()) {
                    PostListNews News = new PostListNews(Parcel.obtain());

                    News.setListe(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
                            cursor.getString(4), cursor.getString(5), cursor.getString(6));
                    list.add(News);
                    // list.size() counts ad entries too: after the 12th message the size is 12, so
                    // an ad follows it and the size becomes 13; size 43 is then reached after the
                    // 42nd message. Each ad carries the objectId of the message just before it.
                    if ((list.size() == 12 || list.size() == 43) &&
                            !DatabaseManager.getInstance().getAdmobesviews().isPremium()) {
                        PostListNews Ads = new PostListNews(Parcel.obtain());
                        Ads.setAdListe(cursor.getString(4));
                        list.add(Ads);
                    }
                    cursor.moveToNext();

                }

                cursor.moveToLast();

                // With fewer than 12 rows no in-loop ad was added, so one ad is appended using the
                // last row's objectId; exactly 12 rows gives just the in-loop ad, and an empty
                // cursor gives no ads.
                if ((cursor.getCount() < 12) && !DatabaseManager.getInstance().getAdmobesviews().isPremium()) {
                    PostListNews Ads = new PostListNews(Parcel.obtain());
                    Ads.setAdListe(cursor.getString(4));
                    list.add(Ads);
                }
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
            DatabaseManager.getInstance().
                    sendErorrtoParse(e, "DatabaseUtils.cursorToList");
        } finally {
            // The finally block closes the cursor even when the premium check or an entry
            // constructor throws.
            cursor.close();
        }


        return list;
    }

    /**
     * Sets FAV for every row with this objectId; in the table UpdateDataBase builds objectId is
     * UNIQUE, so at most one row changes there.
     */
    public static void importantSet(SQLiteDatabase db, String objectIds, int FAV) {

        ContentValues values = new ContentValues();
        values.put("FAV", FAV);
        db.update("MESSAGES", values, "objectId=?", new String[]{objectIds});
    }

    /**
     * Returns undeleted favourites; the extra MsgCat column sits at index 7, which
     * cursorToMessageList does not read.
     */
    public static ArrayList<PostListNews> Faverate(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT " +
                "FAV,IS_NEW,Stares,UsersRate,objectId," +
                "AUTHER," +
                "MSG_CAT," +
                "(SELECT NAME FROM MSG_CAT WHERE MSG_CAT = MSG_CAT._id )AS MsgCat " +
                "  FROM MESSAGES WHERE FAV=1 AND deleted='0'", null);

        return cursorToMessageList(cursor);
    }

    /**
     * Finds the category of an undeleted message and marks the message read. If the message is
     * missing or deleted the empty cursor throws, the error is reported and nothing is updated.
     */
    public static void IsNew(SQLiteDatabase db, String objectIds) {
        try {

            String[] Column = new String[]{"MSG_CAT"};
            Cursor cursor = db.query("MESSAGES", Column,
                    "objectId=?" + " AND " + "deleted" + "=?",
                    new String[]{objectIds, 0 + ""}, null, null, null);

            cursor.moveToFirst();
            cursor.getInt(0);
            markReadedInternal(db, objectIds, cursor.getString(0));

            cursor.close();
        } catch (Exception e) {
            DatabaseManager.getInstance().sendErorrtoParse(e, "DatabaseUtils.IsNew");
        }
    }

    /**
     * The message flag is cleared before counting so this message is excluded: a category whose
     * only unread message is this one counts 0 and loses its own IS_NEW. The first update is
     * outside the try, so its failure reaches IsNew's handler.
     */
    private static void markReadedInternal(SQLiteDatabase db,
                                           String objectIds,
                                           String MSG_CAT) {

        ContentValues values = new ContentValues();
        values.put("IS_NEW", 0);
        db.update("MESSAGES", values, "objectId=?", new String[]{objectIds});

        try {

            // count the unread messages left in this category
            SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM MESSAGES " +
                    "WHERE MSG_CAT=? AND deleted='0' AND IS_NEW=1");
            statement.bindString(1, MSG_CAT);
            long count = statement.simpleQueryForLong();

            // The message's MSG_CAT value is matched against the category's ParseId here, not
            // against its _id.
            if (count == 0) {
                db.execSQL("UPDATE MSG_CAT" +
                        " SET IS_NEW=0 WHERE ParseId=?", new Object[]{MSG_CAT});
            }
            statement.clearBindings();
            statement.close();
        } catch (RuntimeException e) {
            DatabaseManager.getInstance().
                    sendErorrtoParse(e, "DatabaseUtils.isReadead");
            e.printStackTrace();
        }
    }

    /**
     * Searches undeleted messages by author: the pattern is wrapped in % and each space becomes %,
     * so "ab cd" becomes "%ab%cd%" and matches an author with "ab" followed later by "cd". SQLite
     * LIKE ignores case for ASCII letters by default.
     */
    public static ArrayList<PostListNews> NikName(SQLiteDatabase db, String NikName) {

        Cursor cursor = db.rawQuery("SELECT" +
                " FAV,IS_NEW,Stares,UsersRate,objectId " +
                ",AUTHER," +
                "MSG_CAT ," +
                "(SELECT NAME FROM MSG_CAT WHERE MSG_CAT = MSG_CAT._id )AS MsgCat " +
                "  FROM MESSAGES " +
                " WHERE " +
                "deleted='0' " +
                "AND AUTHER " +
                " like  REPLACE('%' || ? || '%',' ','%')" +
                "", new String[]{String.valueOf(NikName)});

        return cursorToMessageList(cursor);
    }

    /**
     * Returns true when RATE holds at least one row for this ObjectId.
     */
    public static boolean IsobjectExist(SQLiteDatabase db, String ObjectId) {
        // check whether this object was already rated
        SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) " +
                " FROM RATE " +
                "  WHERE ObjectId=? ");
        statement.bindString(1, ObjectId);
        long count = statement.simpleQueryForLong();
        statement.clearBindings();
        statement.close();
        if (count == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Records that an object was rated. Returns the new row id, or -1 when SQLiteDatabase.insert
     * reports failure or an exception is caught.
     */
    public static long UserRating(SQLiteDatabase db, String objectID) {

        long UserRatting = -1;
        try {

            ContentValues values = new ContentValues();
            values.put("ObjectId", objectID);
            UserRatting = db.insert("RATE", null, values);
        } catch (Exception e) {
            DatabaseManager.getInstance().
                    sendErorrtoParse(e, "DatabaseUtils.UserRating");
        }
        return UserRatting;
    }

    /**
     * Returns whether the URI string is stored in uploadImage. On a "no such table" error the
     * table is created and the check is run once more, which then finds the empty table and
     * returns false; other SQLite errors also return false.
     */
    public static boolean fileUploaded(SQLiteDatabase db, Uri uri) {
        try {
            SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) " +
                    " FROM uploadImage  WHERE Uri=? ");
            statement.bindString(1, uri.toString());
            long count = statement.simpleQueryForLong();
            statement.clearBindings();
            statement.close();
            if (count == 0) {
                return false;
            } else {
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            if(e.getMessage().contains("no such table")){
                createUploadImageTable(db);
                return fileUploaded(db,uri);
            }
        }

        return false;
    }

    /**
     * IF NOT EXISTS makes a repeated call harmless.
     */
    private static void createUploadImageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS uploadImage"
                + " (" +
                "Uri" +
                 " Text)");
    }

    /**
     * Stores the URI string so later fileUploaded calls for the same URI return true; a missing
     * table is created in the error path.
     */
    public static void ImageUploaded(SQLiteDatabase db, Uri uri) {
        try{
            ContentValues values = new ContentValues();
            values.put("Uri", uri.toString());
            db.insert("uploadImage", null, values);
        }catch(SQLiteException e){
            if(e.getMessage().contains("no such table")){
                createUploadImageTable(db);
            }
        }

    }


    /**
     * Adds the chosen score to the running total and one to the vote count; for example Stares 8,
     * UsersRate 2 and a score of 4 become 12 and 3. userselect is an int, so concatenating it into
     * the SQL needs no quoting.
     */
    public static void incrementRate(SQLiteDatabase db,String objectFbId, int userselect) {
        db.execSQL("UPDATE MESSAGES" +
                " SET stares = stares +" + userselect + ", UsersRate=UsersRate+1" +
                        " WHERE objectId=?", new Object[]{objectFbId});

    }
    /**
     * Rebuilds MESSAGES with defaults and a UNIQUE objectId. Any leftover TEMPMESSAGES is dropped
     * first, and the old table is dropped only after the copy succeeds, so existing rows with a
     * duplicate objectId make the insert fail while MESSAGES stays as it was.
     */
    public static void UpdateDataBase(SQLiteDatabase db) {

        try {
           db.execSQL("DROP TABLE IF EXISTS TEMPMESSAGES");

            //Create a new temporary table with the required structure:
            db.execSQL(" CREATE TABLE TEMPMESSAGES(    " +
                    "    _id       Integer NOT NULL PRIMARY KEY,    " +
                    "    AUTHER    Text,    " +
                    "    deleted   Boolean DEFAULT false,    " +
                    "    FAV       Integer NOT NULL DEFAULT 0,    " +
                    "    IS_NEW    Integer NOT NULL DEFAULT 1,    " +
                    "    MSG_CAT   Integer NOT NULL,    " +
                    "    objectId  Text NOT NULL,    " +
                    "    Stares    Integer,    " +
                    "    UsersRate Integer,    " +
                    "  " +
                    "  CONSTRAINT MESSAGESUnique UNIQUE ( objectId )" +
                    "  ) ");
            //Copy data from the original table to the temporary table:
            db.execSQL("INSERT INTO TEMPMESSAGES" +
                    " SELECT _id,AUTHER,deleted,FAV,IS_NEW,MSG_CAT,objectId,Stares,UsersRate FROM MESSAGES");

            //Delete the original table and rename the temp table to the original table's name:
            db.execSQL(" DROP TABLE IF EXISTS MESSAGES");
            db.execSQL(" ALTER TABLE TEMPMESSAGES RENAME TO MESSAGES");
            // The version is set only after the rename, so any earlier failure leaves it unchanged
            // and the error is reported instead.
            db.setVersion(2);
        } catch (Exception e) {

            e.printStackTrace();
            CrashReporter.sendCrachCatch(e,"DatabaseUtils:UpdateDataBase");
        }
    }

    /**
     * Clears IS_NEW on every message, deleted ones included, and then on every category, with no
     * filter on either update.
     */
    public static void MarkAllReaded(SQLiteDatabase db){

        ContentValues values = new ContentValues();
        values.put("IS_NEW", 0);
        db.update("MESSAGES", values,null, null);

        //Mark all categories as read
        db.execSQL("UPDATE MSG_CAT" +
                " SET IS_NEW=0 ");
    }

}
