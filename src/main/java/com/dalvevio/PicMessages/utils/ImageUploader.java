/*
 * Uploads a queue of image URIs one at a time to Parse as "MSGES" objects linked to a "CAT"
 * category, and reports progress in one status-bar notification. The constructor posts that
 * notification, and UploadImage then finds or anonymously creates a user and starts the chain.
 * Each step handles the head of pendingUris: it is skipped if the local database already lists it,
 * counted as failed if its bytes are at most 5000 long, or else saved (downscaled first if large).
 * advanceQueue removes the head and recurses. In updateProgress, a value of totalCount means
 * finished and totalCount + 5 means the batch stopped on an error.
 */
package com.dalvevio.PicMessages.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dalvevio.PicMessages.HomeActivity;
import com.dalvevio.PicMessages.R;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class ImageUploader {
    /**
     * The caller's list is stored without copying and is used up in place as the queue, while
     * totalCount keeps its starting size. The notification is posted here, so notificationManager
     * and notificationBuilder are ready before any other method runs.
     */
    public  ImageUploader(AppCompatActivity activity,ArrayList<Uri> pendingUris,String catId) {
        this.pendingUris = pendingUris;
        this.activity=activity;
        // A random id from 0 to 999 is also used as the request code in showResults, which gives
        // each batch its own notification and result intent.
        this.notificationId=new Random().nextInt(1000);
        this.categoryId=catId;
        this.totalCount=pendingUris.size();
        showInitialNotification();


    }

    private final String categoryId;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private final int notificationId;

    private final int totalCount;
    private final AppCompatActivity activity;
    /**
     * Collects only the URIs rejected by the size check; showResults later adds whatever is still
     * pending.
     */
    private final  ArrayList<Uri> uploadedUris = new ArrayList<Uri>();
    private final  ArrayList<Uri> pendingUris;
    /**
     * Counts images rejected for having missing or too few bytes, and is shown in the progress and
     * finish text.
     */
    private int failCount = 0;

    private ParseUser currentUser;


    /**
     * fetchInBackground is asynchronous, so the "disabled" check reads the user's locally cached
     * value. With no current user, an anonymous login is tried, and if it fails the error
     * notification is shown through totalCount + 5.
     */
    public void UploadImage(){
        currentUser = ParseUser.getCurrentUser();
        if (currentUser!=null) {
            currentUser.fetchInBackground();
            if (!currentUser.getBoolean("disabled")) {
              startUpload();
            } else {  //disAble user
                sendDisabledEmail();
            }
        } else {
            ParseAnonymousUtils.logIn(new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e == null) {
                        currentUser=user;
                        startUpload();
                    } else {
                        updateProgress(totalCount+5);
                    }
                }});
        }
    }
    /**
     * Runs instead of any upload. It turns the progress notification into an error whose tap opens
     * an email composer, with the user's objectId added to the body.
     */
    private void sendDisabledEmail(){

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:support@mail.example"));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.supgectMsg));
        sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.emailTexte) + "\n\nid="+currentUser.getObjectId());
        PendingIntent pIntent = PendingIntent.getActivity(activity, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder
                .setProgress(0, 0, false)
                .setContentText(activity.getString(R.string.disabled))
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentIntent(pIntent);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void  startUpload(){
        uploadFirstImage();
    }
    /**
     * Always works on index 0; the head is removed later by advanceQueue, either directly or
     * through markImageUploaded once the save succeeds.
     */
    private void uploadFirstImage() {

        if (DatabaseUtils.fileUploaded(DatabaseManager.getInstance().openDatabase(),pendingUris.get(0))){
            advanceQueue();
        } else {

            byte[] imageData = loadImageBytes(pendingUris.get(0));
            // loadImageBytes returns an empty array on read errors, so those land here too: for
            // example a 3000-byte result is added to uploadedUris, failCount rises and the queue
            // moves on.
            if (imageData==null||imageData.length<=5000){
                uploadedUris.add(pendingUris.get(0));
                failCount++;
                advanceQueue();

            }else {

                try {

                    int size =imageData.length;
                    final ParseFile file = new ParseFile("imageFile.jpg", imageData, "image/jpeg");
                    // Errors from the file save are only logged; how the queue continues depends
                    // on the result of the message save below.
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                Logger.e("uploadImageInbacGround",
                                        "failefail", e);
                            }
                        }});

                    final ParseObject message =new ParseObject("MSGES");

                    message.put("ImageFile", file);
                    message.put("size", size);
                    // LARGE is set from the byte count, not from pixels: 150000 bytes gives true,
                    // and 90000 gives false.
                    message.put("LARGE",size>100000);
                    message.put("Accepted", false);
                    message.put("userShare",currentUser);
                    message.put("CATOGREY", ParseObject.createWithoutData("CAT", categoryId));

                    message.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e == null){
                                markImageUploaded();
                            }else {
                                e.printStackTrace();
                                ParseErrorHandler.handleParseError(e);
                                // A server error whose message contains this text counts as a
                                // success: the image is marked, the queue advances and a snackbar
                                // is shown. Any other error ends the batch through the error
                                // branch of updateProgress.
                                if (e.getMessage().contains("Allreadey Shared")){
                                    markImageUploaded();
                                    SnackbarHelper.showSnackbar(R.string.allreadey_shared,activity,Toast.LENGTH_SHORT,
                                            activity.findViewById(R.id.drawer_layout));
                                } else {
                                    updateProgress(totalCount + 5);
                                }

                            }

                        }
                    });

                } catch (Exception e){
                    e.printStackTrace();

                    updateProgress(totalCount + 5);
                    CrashReporter.sendCrachCatch(e,"uploadImageInbacGround:uploading");
                }}}
        // Matches the openDatabase call in the check above. It runs after any recursive
        // advanceQueue calls and after the asynchronous saves have only been started.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Records the head URI in the local database so that later batches skip it, then moves the
     * queue forward.
     */
    private void markImageUploaded() {
        DatabaseUtils.ImageUploaded(DatabaseManager.getInstance().openDatabase(),pendingUris.get(0));
        DatabaseManager.getInstance().closeDatabase();
        advanceQueue();

    }

    /**
     * Example with totalCount 4: removing the first item leaves 3, so progress is 4 - 3 = 1 and
     * the next head is uploaded; once the queue is empty, progress 4 triggers the finished state.
     */
    private void advanceQueue() {
        pendingUris.remove(0);
        if (pendingUris.size()>0){
            updateProgress(totalCount - pendingUris.size());
            uploadFirstImage();
        } else {
            updateProgress(totalCount);
        }
    }


    /**
     * Values below totalCount update the bar and the "done/total-failed" text. totalCount shows
     * the finished text, and anything above it shows the failure text. Both end states call
     * showResults first, so the final notification carries the result intent.
     */
    private void updateProgress(int progress) {
        if (progress < totalCount) {
            notificationBuilder
                    .setProgress(totalCount, progress, false)
                    .setContentText(activity.getString(R.string.uploadin_Image)+" " + progress +
                            "/"+totalCount+"-"+activity.getString(R.string.faile)+" " + failCount);
        } else {
            showResults();

            if (progress == totalCount) {
                notificationBuilder

                        .setProgress(0, 0, false)
                        .setContentText(activity.getString(R.string.Finished_loading)+ " " + progress +
                                "/" +activity.getString(R.string.faile)+" " + failCount)
                        .setSmallIcon(android.R.drawable.stat_sys_upload_done);

            } else if (progress > totalCount) {
                notificationBuilder

                        .setProgress(0, 0, false)
                        .setContentText(activity.getString(R.string.uploadin_Fail))
                        .setSmallIcon(android.R.drawable.stat_notify_error);
            }
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * The remaining pending URIs are appended, so tapping the notification opens HomeActivity with
     * every image that was not uploaded. FLAG_ONE_SHOT lets that intent fire only once, and the
     * notification's id as request code keeps each batch's list apart.
     */
    private void showResults() {
        // With no rejected images the notification keeps the HomeActivity intent set in
        // showInitialNotification.
        if (uploadedUris.size() > 0) {
            Intent resultIntent = new Intent(activity, HomeActivity.class);
            resultIntent.setAction(Intent.ACTION_GET_CONTENT);
            resultIntent.setType("image/*");
            uploadedUris.addAll(pendingUris);

            resultIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uploadedUris);
            PendingIntent pIntent = PendingIntent.getActivity(activity, notificationId, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(pIntent);
        }
    }



    /**
     * Starts with an indeterminate bar and auto-cancel on tap. The tap opens HomeActivity until
     * showResults or sendDisabledEmail replaces the content intent.
     */
    private void showInitialNotification () {

        Intent intent = new Intent(activity, HomeActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(activity)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setProgress(100, 0, true)
                .setContentTitle(activity.getString(R.string.app_name));

        notificationManager = (NotificationManager)activity. getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
    /**
     * Starts at 2, so every image that reaches this method is at least halved. For 8000x6000 the
     * halves are 4000x3000: at 2 they give 1500 > 768 and 2000 > 1024, so the value doubles to 4,
     * and at 4 they give 750, which stops the loop, so 4 is returned.
     */
    private  int calculateInSampleSize(
            BitmapFactory.Options options) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 2;

        if (height > 768 || width > 1024) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > 768
                    && (halfWidth / inSampleSize) > 1024) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Reads the whole stream into memory in 1 MB chunks. Results under 200000 bytes are returned
     * unchanged; larger images are decoded at a reduced sample size and re-encoded as JPEG at
     * quality 80. If the stream is null or any step throws, the result is the empty array, which
     * the caller counts as a failure.
     */
    private byte[] loadImageBytes(Uri uri) {
        byte[] imageData = new byte[0];

        try {

            InputStream inputStream =activity.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            if (inputStream != null) {
                int nRead;
                byte[] data = new byte[1024*1024];
                while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                if(buffer.size()<200000){
                    imageData=buffer.toByteArray();
                } else {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // for calculateInSampleSize.
                    BitmapFactory.decodeByteArray(buffer.toByteArray(), 0, buffer.size(), options);
                    options.inSampleSize = calculateInSampleSize(options);
                    options.inJustDecodeBounds = false;
                    // A second stream is opened because the first one has been read to its end.
                    InputStream decodeStream = activity.getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(decodeStream,null,options);
                    // Drop the raw bytes so only the compressed image is returned
                    buffer.reset();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, buffer);
                    decodeStream.close();
                    bitmap.recycle();
                    imageData = buffer.toByteArray();
                }
                inputStream.close();
            }
            buffer.close();

        } catch (Exception ne) {
            ne.printStackTrace();
            CrashReporter.sendCrachCatch(ne,"uploadImageInbacGround:decodeSampledBitmapFromStream");
        }
        return imageData;

    }
}
