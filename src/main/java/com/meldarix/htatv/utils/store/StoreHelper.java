/*
 * Builds the Play Store details link from the running app's package name. open shows that link
 * with ACTION_VIEW, and share sends it as plain text through a chooser. Both start the activity
 * from the context they are given.
 */
package com.meldarix.htatv.utils.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The app's page in the store, opened or shared.
 */
public class StoreHelper {

    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    private StoreHelper() {
    }

    public static void open(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link(context))));
    }

    public static void share(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link(context));
        // With a null title, the chooser shows the system's own title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    private static String link(Context context) {
        return STORE_PAGE + context.getPackageName();
    }
}
