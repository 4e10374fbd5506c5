package com.dalvevio.PicMessages.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.util.Arrays;
import java.util.List;

//Used to System Util For Edit Html Text
public class HtmlText {

    //Hidden Fields List
    public static final List<String> hiddenFieldNames = Arrays.asList(
            "userShare",
            "stares",
            "users",
            "MSG_CAT",
            "CATOGREY,deleted",
            "Nikname"
    );


    // Used to Convert Text To Html Text
    public static Spanned getSpanned(String txt) {

        // FROM_HTML_MODE_LEGACY only exists from API 24; older versions fall back to the
        // one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml("<font color='red'>" + txt + "</font>", Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml("<font color='red'>" + txt + "</font>");
    }

}
