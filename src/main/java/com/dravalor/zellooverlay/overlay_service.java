/*
 * Runs the floating push button. On creation it reads the icon name, size and last position from
 * the shared preferences file, builds an ImageView from them, posts the ongoing notification and
 * adds the view as an overlay window. Pressing turns the button red and broadcasts a down action;
 * releasing restores the chosen icon and broadcasts an up action. Dragging moves the window unless
 * the stored lock flag is set, and it saves each new position, which the next onCreate restores.
 * Only the lock flag is reread after creation.
 */
package com.dravalor.zellooverlay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class overlay_service extends Service {
    private WindowManager windowManager;
    private ImageView overlay;
    WindowManager.LayoutParams params;
    private int x = 0;
    private int y = 0;
    private String icon = "icon_green";
    private int size = 150;
    private boolean locked = false;
    boolean keyDown = false;
    boolean moveMode = false;

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // get preferences
        SharedPreferences sp = getSharedPreferences("com.dravalor.zellooverlay.preferences",Context.MODE_PRIVATE);

        //get user selected icon;
        icon = sp.getString("icon",icon);

        //get size
        size = sp.getInt("size",size);

        // setup overlay
        overlay = new ImageView(this);
        // getIdentifier resolves the stored name to a drawable id in this package at runtime, so
        // the preference holds a name, not an id.
        overlay.setImageResource(this.getResources().getIdentifier(icon, "drawable", getPackageName()));
        overlay.setClickable(true);

        //get last location
        x = sp.getInt("x",x);
        y = sp.getInt("y",y);

        //set initial LayoutParams for overlay
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Width and height are both set to the stored size in pixels, overriding WRAP_CONTENT, so
        // the button is always square.
        params.height = size;
        params.width = size;
        // x and y are the offsets saved by the last drag, and both are 0 on first run.
        params.x = x;
        params.y = y;


        //show notification
        notifications notification = new notifications();
        notification.showNotification(this);

        //touch handlers
        overlay.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The window position and raw screen coordinates at press time form the
                        // base that every later move is measured from.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // The red drawable is fixed; the chosen icon comes back on release.
                        overlay.setImageResource(R.drawable.icon_red);
                        keyDown = true;
                        Log.v("com.dravalor.zellooverlay","down");
                        zello("down");
                        // Returning true claims the gesture, so the MOVE and UP events of the same
                        // touch are delivered here.
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Resolves the chosen icon by name again, the same way onCreate did.
                        overlay.setImageResource(getResources().getIdentifier(icon, "drawable", getPackageName()));
                        keyDown = false;
                        Log.v("com.dravalor.zellooverlay","up");
                        zello("up");
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //get preferences and lock state, move window if unlocked
                        SharedPreferences sp = getSharedPreferences("com.dravalor.zellooverlay.preferences",Context.MODE_PRIVATE);
                        // Rereading the flag on every move lets the settings toggle take effect
                        // without restarting the service.
                        locked = sp.getBoolean("locked",locked);
                        if (locked==false) {
                            // New position is start position plus the finger's raw travel: with
                            // initialX 100 and a press at 500, a finger now at 530 gives params.x
                            // 130.
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(overlay, params);

                            //set x and y preferences
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("x",params.x);
                            editor.putInt("y",params.y);
                            // commit runs synchronously on every move event, so the stored
                            // position matches the last drawn one.
                            editor.commit();
                        }
                        // Move events are consumed even when locked, so a locked button simply
                        // stays put while held.
                        return true;
                }
                return false;
            }
            // Picks the down action only for the "down" state and the up action for anything else,
            // then adds a boolean extra set to true before broadcasting.
            public void zello(String state) {
                String action;
                if(state == "down"){
                    action = "com.zello.ptt.down";
                }else{
                    action = "com.zello.ptt.up";
                }
                Intent zelloIntent = new Intent(action);
                zelloIntent.putExtra("com.zello.stayHidden", true);
                sendBroadcast(zelloIntent);
            }
        });
        overlay.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                moveMode = true;
                return false;
            }
        });
        // Added last, after params and listeners are ready, so the first touch already has a valid
        // base.
        windowManager.addView(overlay, params);

    }

    //Remove overlay onDestroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check skips removal and cancelling when onCreate never assigned the view.
        if (overlay != null) {
            windowManager.removeView(overlay);
            notifications notification = new notifications();
            notification.removeNotification(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

}
