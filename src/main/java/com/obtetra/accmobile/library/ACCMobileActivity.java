package com.obtetra.accmobile.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtetra.accmobile.library.video.LiveVideoActivity;

/**
 * The launcher: opens the last video screen, or the live screen when there is none, and finishes.
 */
public class ACCMobileActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Class<?> videoClass = MainController.getInstance().getLastVideoClass();
        if (videoClass == null)
        {
            videoClass = LiveVideoActivity.class;
        }

        startActivity(new Intent(this, videoClass));
        finish();
    }
}
