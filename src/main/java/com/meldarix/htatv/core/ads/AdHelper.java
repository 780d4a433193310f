/*
 * Opens an ad's link in whichever app handles a view intent for that URI, such as a browser.
 */
package com.meldarix.htatv.core.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.meldarix.htatv.core.data.grid.Ad;

public class AdHelper {

    public static void clickOn(Ad ad, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.link));
        context.startActivity(intent);
    }
}
