/*
 * Settings screen for the floating overlay button. It loads the stored size and lock flag from a
 * private preferences file, shows them on a seek bar and a toggle, and writes each change back to
 * that same file. The overlay service reads size and icon only when it is created, so size and
 * icon changes stop and restart it while `active` is true. The lock flag is reread by the service
 * on each drag, so it is only saved. `active` starts from the system's list of running services
 * and then follows the start/stop toggle.
 */
package com.dravalor.zellooverlay;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MainActivity extends Activity {

    private ImageView overlay;
    private WindowManager windowManager;
    private boolean locked = false;
    public boolean active = false;
    private int size = 150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // get preferences
        SharedPreferences sp = getSharedPreferences("com.dravalor.zellooverlay.preferences",Context.MODE_PRIVATE);

        // The field value 150 is only the fallback when no size was ever saved; the label and seek
        // bar both start from the result.
        size = sp.getInt("size",size);

        // lock state
        locked = sp.getBoolean("locked",locked);

        // seekBar size
        TextView seekVal = findViewById(R.id.seekVal);
        seekVal.setText("Size: " + size);

        SeekBar seekBar = findViewById(R.id.seekBar);
        seekBar.setProgress(size);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Seeded with the stored size so that releasing the bar without any progress callback
            // saves the current size rather than zero.
            int progressChanged = size;
            // get location of seekVal
            TextView seekVal = findViewById(R.id.seekVal);

            // fromUser is ignored, so any progress change refreshes the label, but nothing is
            // saved until the drag ends.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                progressChanged = progress;
                seekVal.setText("Size: " + progressChanged);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Saving only when tracking stops gives one write and at most one service restart per
            // drag, not one per step.
            public void onStopTrackingTouch(SeekBar seekBar) {

                //update seekVal
                seekVal.setText("Size: " + progressChanged);

                SharedPreferences sp = getSharedPreferences("com.dravalor.zellooverlay.preferences",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("size", progressChanged);
                // commit writes synchronously, so the new size is stored before the restarted
                // service reads it.
                editor.commit();

                //if you change seek restart the service if active
                if(active == true){
                    // Stop then start forces a fresh service instance, because the service applies
                    // size and icon only while it is being created.
                    stopService(new Intent(getApplication(), overlay_service.class));
                    startService(new Intent(getApplication(), overlay_service.class));
                }

            }
        });

        // Lock button
        ToggleButton toggleLockButton = findViewById(R.id.toggleLock);
        if (locked == true) {
            toggleLockButton.setChecked(true);
        } else {
            toggleLockButton.setChecked(false);
        }

        // Service button
        ToggleButton toggleServiceButton = findViewById(R.id.toggleService);
        // Taken from the running-service list instead of preferences, so reopening the screen
        // shows whether the overlay is actually running.
        active = isMyServiceRunning(overlay_service.class);
        toggleServiceButton.setChecked(active);
    }

    //  ONCLICK handlers


    // Start/Stop Button
    public void onToggleServiceClicked(View view) {
        // The view is cast to ToggleButton, so this handler must only be attached to a toggle;
        // isChecked already holds the state after the click.
        boolean on = ((ToggleButton) view).isChecked();
        if (on) {
            active = true;
            startService(new Intent(getApplication(), overlay_service.class));

        } else {
            active = false;
            //stop running overlay
            stopService(new Intent(getApplication(), overlay_service.class));
        }
        //update toggle state
        ToggleButton toggleServiceButton = findViewById(R.id.toggleService);
        // Resyncs the toggle with what the system reports rather than with the click alone.
        toggleServiceButton.setChecked(isMyServiceRunning(overlay_service.class));
    }

    // Lock Button
    public void onToggleLockedClicked(View view) {
        boolean on = ((ToggleButton) view).isChecked();
        SharedPreferences sp = getSharedPreferences("com.dravalor.zellooverlay.preferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (on) {
            editor.putBoolean("locked", true);
        } else {
            editor.putBoolean("locked", false);
        }
        // Nothing more is needed here: the service picks up the new flag on its next drag event.
        editor.commit();
    }
    // Icon image buttons
    public void onimage_icon_greenClicked(View view) {
        SharedPreferences sp = getSharedPreferences("com.dravalor.zellooverlay.preferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The stored string is a drawable name that the service resolves by name, so it must match
        // an existing drawable.
        editor.putString("icon", "icon_green");
        editor.commit();
        if(active == true){
            stopService(new Intent(getApplication(), overlay_service.class));
            startService(new Intent(getApplication(), overlay_service.class));
        }
    }

    public void onimage_icon_blueClicked(View view) {
        SharedPreferences sp = getSharedPreferences("com.dravalor.zellooverlay.preferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Same flow as the green handler, with a different drawable name.
        editor.putString("icon", "icon_blue");
        editor.commit();
        if(active == true){
            stopService(new Intent(getApplication(), overlay_service.class));
            startService(new Intent(getApplication(), overlay_service.class));
        }
    }



    //  OTHER FUNCTIONS

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; matching is by fully qualified class
        // name, and false results when none matches.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
