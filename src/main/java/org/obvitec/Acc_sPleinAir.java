/*
 * Android activity that starts Cordova and shows its launch page.
 */
package org.obvitec;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class Acc_sPleinAir extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // launchUrl is a field inherited from CordovaActivity, read after base setup.
        loadUrl(launchUrl);
    }
}
