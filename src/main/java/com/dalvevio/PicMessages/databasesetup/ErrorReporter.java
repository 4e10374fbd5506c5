/*
 * Builds "Erorr" objects for Parse, either from one exception and its place or from lists of
 * failed objects and messages. Both paths first have getdata stamp the object with the current
 * user, the app version and the device's Build fields, then queue it with saveEventually. If the
 * save reports an error, the SaveCallback passes it to ParseErrorHandler.
 */
package com.dalvevio.PicMessages.databasesetup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dalvevio.PicMessages.utils.ParseErrorHandler;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

class ErrorReporter {
    /**
     * Context.
     */
    private final Context context;

    /**
     * @param context - Context.
     */
    public ErrorReporter(Context context) {
        // May be null; getdata then keeps a placeholder version text instead of asking the package
        // manager.
        this.context = context;
    }

    /**
     * Sends the error's stack trace to Parse.
     * @param erorr - error
     * @param erorrPlace - where the error happened
     */
    public void sedErorrtoParse(Exception erorr, String erorrPlace) {
        ParseObject parseObject = new ParseObject("Erorr");
        parseObject.put("Erorr_place",erorrPlace);
        // getdata adds its fields to the same object and returns it, so the place field already
        // put is kept.
        parseObject = getdata(parseObject);
        parseObject.put("erorr_megess", Log.getStackTraceString(erorr));
        // saveEventually queues the save so it can be sent later when the network allows; the
        // callback runs once that save ends.
        parseObject.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    ParseErrorHandler.handleParseError(e);
                }
            }
        });
    }

    /**
     * @param ArrayErorrObject - List of objects that are wrong.
     * @param ArrayErorrMseges - Error messages
     */
    public void sendErorr(ArrayList<ParseObject> ArrayErorrObject, ArrayList<String> ArrayErorrMseges) {
        ParseObject parseObject = new ParseObject("Erorr");
        // The place is fixed here, unlike sedErorrtoParse, where the caller supplies it.
        parseObject.put("Erorr_place","Myresicer.AddNewmesage");
        parseObject = getdata(parseObject);
        parseObject.put("ArrayErorrObject", ArrayErorrObject);
        parseObject.put("ArrayErorrMseges", ArrayErorrMseges);
        parseObject.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    ParseErrorHandler.handleParseError(e);
                }
            }
        });
    }
  

    public ParseObject getdata(ParseObject parseObject) {
        // This text stays when context is null, and also when the package lookup throws
        // NameNotFoundException, which is swallowed.
        String versionName = "Context Is null";

        try {
            if (context != null)
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        ParseUser user = ParseUser.getCurrentUser();
        // With no logged-in user the object simply has no User field.
        if (user != null)
            parseObject.put("User", user);
        // The Build values describe the running device and are stored under keys named after the
        // Build fields.
        parseObject.put("App_verstion", versionName);
        parseObject.put("BRAND", Build.BRAND);
        parseObject.put("DEVICE", Build.DEVICE);
        parseObject.put("DISPLAY", Build.DISPLAY);
        parseObject.put("FINGERPRINT", Build.FINGERPRINT);
        parseObject.put("HARDWARE", Build.HARDWARE);
        parseObject.put("HOST", Build.HOST);
        parseObject.put("ID", Build.ID);
        parseObject.put("MANUFACTURER", Build.MANUFACTURER);
        parseObject.put("MODEL", Build.MODEL);
        parseObject.put("PRODUCT", Build.PRODUCT);
        parseObject.put("SERIAL", Build.SERIAL);
        parseObject.put("TYPE", Build.TYPE);
        parseObject.put("USER", Build.USER);
        parseObject.put("android_verstion",Build.VERSION.RELEASE);
        return parseObject;
    }
}
