package com.dalvevio.PicMessages.utils;

import com.parse.ParseException;
import com.parse.ParseUser;

public class ParseErrorHandler {

    /** Handles parse errors by taking some action based on the
     * error code.
     */
    public static void handleParseError(ParseException e) {
        // Only an invalid session token gets handled; every other code is ignored.
        switch (e.getCode()) {

	    /*
         * Invalid session error: the user is logged out.
	     */
            case ParseException.INVALID_SESSION_TOKEN:

                logOutUser();
                break;
        }
    }

    /*
     * Helper method that logs out a user with an invalid session
     */
    private static void logOutUser() {
        // Signs out without blocking; the current user becomes null afterwards.
        ParseUser.logOutInBackground();
    }
}
