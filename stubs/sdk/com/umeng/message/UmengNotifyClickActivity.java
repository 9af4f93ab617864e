// Stand-in for Umeng push's UmengNotifyClickActivity (not served here): the page a vendor channel opens for a
// tapped notification. An intent carrying EXTRA_BODY (at start or as a new intent) is handed to onMessage.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UmengNotifyClickActivity extends Activity {

    /** The message text in the intent that opens this page. */
    public static final String EXTRA_BODY = "body";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().hasExtra(EXTRA_BODY)) onMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && intent.hasExtra(EXTRA_BODY)) onMessage(intent);
    }

    public void onMessage(Intent intent) {
    }
}
