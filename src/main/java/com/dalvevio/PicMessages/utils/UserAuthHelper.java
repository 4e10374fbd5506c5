/*
 * Sorts the current Parse user into one of four states and derives a display nickname from it. No
 * session gives isnotuser and an anonymous link gives Anonymous. A verified email, or on API 15
 * and up a Facebook link, gives useremailverified; anything else gives useremailnotverified.
 */
package com.dalvevio.PicMessages.utils;

import android.annotation.TargetApi;
import android.os.Build;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

public class UserAuthHelper {

    public static AuthState curentUsersAuthraise() {

        ParseUser user = ParseUser.getCurrentUser();


        if (user == null)
            return AuthState.isnotuser;
        else {

                // The refresh runs in the background and is not awaited, so the checks below read
                // the user's cached fields.
                user.fetchInBackground();
            if (isAnonymous(user))
                return AuthState.Anonymous;
            else {

                if (user.getBoolean("emailVerified"))
                    return AuthState.useremailverified;
                else {
                    // Below API 15, Facebook linking is not checked at all.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        return AuthState.useremailnotverified;

                    else {
                        if (isLinkedfacebook(user))
                            return AuthState.useremailverified;

                        else
                            return AuthState.useremailnotverified;

                    }

                }

            }


        }

    }

    public static String getNikname() {

        // Only the two signed-in states read the nikName field; every other state yields Unknown.
        String nikName="";
        AuthState state=UserAuthHelper.curentUsersAuthraise();

        switch (state)
        {

            case useremailverified:
                nikName= ParseUser.getCurrentUser().getString("nikName");
                break;
            case useremailnotverified:
                nikName= ParseUser.getCurrentUser().getString("nikName");
                break;
            case Anonymous:
                nikName= "Unknown";
                break;
            case isnotuser:
                nikName= "Unknown";
                break;

                default:
                    nikName= "Unknown";
                    break;


        }

        return nikName;
    }

    private static boolean isAnonymous(ParseUser user) {
        return ParseAnonymousUtils.isLinked(user);
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private static boolean isLinkedfacebook(ParseUser user) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            return false;

        return ParseFacebookUtils.isLinked(user);
    }

    public enum AuthState {
        isnotuser,
        Anonymous,
        useremailverified,
        useremailnotverified
    }
}
