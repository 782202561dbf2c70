/*
 * Base activity that forwards every touch event to CrabSDK's behavior recorder, reports pause and
 * resume to CrabSDK, and keeps a resumed flag that follows the lifecycle.
 */
package com.seltador.deep.meditation.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.baidu.crabsdk.CrabSDK;

public class BaseActivity extends AppCompatActivity {
    protected boolean resumed;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        CrabSDK.behaviorRecordEvent(event, this);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onPause() {
        // The flag is changed before calling super, so anything dispatched from super.onPause or
        // super.onResume, and subclass code after it, already sees the new value.
        resumed = false;
        super.onPause();
        CrabSDK.onPause(this);
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        CrabSDK.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
