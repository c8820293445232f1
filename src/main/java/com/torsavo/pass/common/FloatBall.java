/*
 * Floats a draggable icon above other apps in an overlay window, and posts a message to the
 * caller's Handler when the icon is tapped. The constructor scales the image into an icon view,
 * builds the shared WindowManager.LayoutParams and asks for overlay permission. After that,
 * setShown adds or removes the window. Touch handling moves the window with the finger; on release
 * it either reports a tap or animates the window to the nearer screen side, after which
 * scheduleFadeOut dims it and slides the icon half out of view. All animators write into the one
 * layoutParams object, so cancelAnimations runs before each new gesture or fade.
 */
package com.torsavo.pass.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;

// 悬浮图标的处理
public class FloatBall {

    /**
     * Side length of the square icon; multiplied by scaledDensity, it also sets the half-hidden
     * offset.
     */
    private final static int ICON_SIZE = 45;
    /**
     * How far, in raw pixels on either axis, a finger may travel from the down point and still
     * count as a tap.
     */
    private final static int CLICK_SLOP = 20;
    private FloatIconView ballView;

    /**
     * Sent with the overlay-settings intent, so the result arrives in the host activity's
     * onActivityResult.
     */
    private static final int OVERLAY_REQUEST_CODE = 9528;
    private Activity activity;
    private View floatView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Handler handler;
    /**
     * Window position kept while the view is removed, so the next setShown(true) restores it. A
     * saved y of 0 counts as unset.
     */
    private int savedX = 0;
    private int savedY = 0;
    private ValueAnimator fadeAnimator;
    private ObjectAnimator edgeAnimator;
    private ValueAnimator moveAnimator;

    /**
     * Finger position inside the view at ACTION_DOWN. It is subtracted from raw coordinates so the
     * window does not jump under the finger.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    private float lastRawX;
    private float lastRawY;
    private float downRawX;
    private float downRawY;
    /**
     * Becomes true once the drag passes CLICK_SLOP and stays true, so moving back near the start
     * is still a drag.
     */
    private boolean moved;

    /**
     * The view and layout params are built before permission is requested, so they exist whatever
     * the user answers.
     */
    public FloatBall(final Activity activity, Bitmap image, final Handler handler) {
        this.activity = activity;
        this.handler = handler;
        setupBall(image);
        initLayoutParams();
        requestOverlayPermission();
    }

    // 判断权限
    private boolean hasOverlayPermission() {
        // Below Android 6.0 the permission is granted at install, so Settings is consulted only on
        // newer versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    /**
     * Only shows a prompt. Granting the permission does not show the ball; a later setShown(true)
     * is needed.
     */
    private void requestOverlayPermission() {
        if (!hasOverlayPermission()) {
            PassUtils.showDialog("提示", "开启悬浮窗权限，获得更多游戏体验哦~", "前往开启", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PassUtils.hideDialog();
                    // Checked again because the permission may have been granted while the dialog
                    // was open.
                    if (!hasOverlayPermission()) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, OVERLAY_REQUEST_CODE);
                    }
                }
            });
        }
    }

    // 是否展示或者消失
    public void setShown(boolean shown) {
        if (!hasOverlayPermission()) {
            return;
        }
        if (shown) {
            // The parent check makes repeated calls harmless: an attached view is not added twice,
            // and a detached one is not removed.
            if (floatView.getParent() == null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                layoutParams.x = savedX;
                // On first show savedY is 0, so the ball opens at the left edge halfway down. For
                // example, a 1920-pixel-tall display gives y = 960.
                layoutParams.y = savedY != 0 ? savedY : displayMetrics.heightPixels / 2;
                windowManager.addView(floatView, layoutParams);
                scheduleFadeOut();
            }
        } else {
            if (floatView.getParent() != null) {
                // Records the position before removal so the next show reopens where the user left
                // the ball.
                savedX = layoutParams.x;
                savedY = layoutParams.y;
                windowManager.removeView(floatView);
            }
        }
    }

    public void setBallEnabled(boolean enabled) {
        if (ballView != null) {
            ballView.setActive(enabled);
        }
    }

    // 设置悬浮图标
    private void setupBall(Bitmap image) {
        Bitmap scaledImage = PassUtils.scaleBitmap(ICON_SIZE, ICON_SIZE, image);
        ballView = new FloatIconView(activity);
        ballView.setImageBitmap(scaledImage);
        floatView = ballView;
        floatView.setClickable(true);
        // 监听控件触摸的操作
        floatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener returns false, so the view's own click handling still receives
                // every event.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchOffsetX = event.getX();
                        touchOffsetY = event.getY();
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        moved = false;
                        layoutParams.alpha = 1f;
                        // Stops any pending fade or edge slide so they do not fight the drag.
                        cancelAnimations();
                        // 触屏的时候，向X轴的0坐标进行移动
                        edgeAnimator = ObjectAnimator.ofFloat(floatView, View.X, 0);
                        edgeAnimator.start();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        // Moves the whole window rather than the view, keeping the finger on the
                        // same point of the icon.
                        layoutParams.x = (int) (lastRawX - touchOffsetX);
                        layoutParams.y = (int) (lastRawY - touchOffsetY);
                        windowManager.updateViewLayout(floatView, layoutParams);

                        if (moved || Math.abs(lastRawX - downRawX) > CLICK_SLOP
                                || Math.abs(lastRawY - downRawY) > CLICK_SLOP) {
                            moved = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap needs no latched movement and an end point within slop. A 5-pixel
                        // wobble is a tap; a 25-pixel move is a drag.
                        if (!moved && Math.abs(lastRawX - downRawX) < CLICK_SLOP
                                && Math.abs(lastRawY - downRawY) < CLICK_SLOP) {
                            Message msg = new Message();
                            // 10001 is the what code the caller's Handler sees for a tap.
                            msg.what = 10001;
                            handler.sendMessage(msg);
                        } else {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                            int screenWidth = displayMetrics.widthPixels;
                            // 拖动后的x坐标，如果在左半边则靠左，否则靠右
                            if (layoutParams.x < screenWidth - layoutParams.x) {
                                snapToEdge(0);
                            } else {
                                // This right-edge target keeps the whole icon on screen, with its
                                // right side against the display edge.
                                snapToEdge(screenWidth - floatView.getWidth());
                            }
                        }
                        // Runs after drags as well as taps, so any click listener on the view
                        // fires for both.
                        v.performClick();
                        break;
                }
                return false;
            }
        });
    }

    // 初始化悬浮窗口参数
    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later need TYPE_APPLICATION_OVERLAY for app overlays; older versions
            // use TYPE_SYSTEM_ALERT.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // The window is not focusable, so key input stays with the window behind the ball.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Top-start gravity makes x and y offsets from the top-left corner, which the edge
        // comparisons rely on.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    // 触屏后移动到指定X坐标的方法
    private void snapToEdge(int targetX) {
        // A positive target means the right edge and gets setLeft(true); a target of 0 gets
        // setLeft(false).
        if (targetX > 0) {
            ballView.setLeft(true);
        } else {
            ballView.setLeft(false);
        }
        // A new drag can end before the previous snap has finished, so the old animator is
        // cancelled first.
        if (moveAnimator != null) {
            moveAnimator.cancel();
            moveAnimator = null;
        }

        moveAnimator = ValueAnimator.ofInt(layoutParams.x, targetX);
        moveAnimator.setDuration(300);
        moveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Updates are skipped once the view has been removed, because updateViewLayout
                // needs an attached view.
                if (floatView.getParent() != null) {
                    layoutParams.x = (int) animation.getAnimatedValue();
                    windowManager.updateViewLayout(floatView, layoutParams);
                }
            }
        });
        moveAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The fade is queued only when the slide ends, so the ball stays fully visible
                // while it moves.
                scheduleFadeOut();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        moveAnimator.start();
    }

    private void scheduleFadeOut() {
        cancelAnimations();
        // If alpha is already 0.5 or lower there is nothing to do. A touch resets alpha to 1,
        // which makes the fade possible again.
        if (layoutParams.alpha <= 0.5f) {
            return;
        }

        fadeAnimator = ValueAnimator.ofFloat(1f, 0.5f);
        fadeAnimator.setDuration(300);
        // After two seconds at full opacity, alpha falls from 1 to 0.5 over 300 ms.
        fadeAnimator.setStartDelay(2000);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (floatView.getParent() != null) {
                    layoutParams.alpha = (float) animation.getAnimatedValue();
                    windowManager.updateViewLayout(floatView, layoutParams);
                }
            }
        });
        fadeAnimator.start();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        DisplayMetrics resourceMetrics = activity.getResources().getDisplayMetrics();
        // 自动移动到屏幕边框后面，显示一半图标
        edgeAnimator = ObjectAnimator.ofFloat(floatView, View.X, Math.abs(layoutParams.x) < Math.abs(
                layoutParams.x - displayMetrics.widthPixels) ? -
                resourceMetrics.scaledDensity * ICON_SIZE / 2 :
                resourceMetrics.scaledDensity * ICON_SIZE / 2);
        edgeAnimator.setStartDelay(2000);
        edgeAnimator.start();
    }

    /**
     * moveAnimator is left running here; snapToEdge cancels it separately.
     */
    private void cancelAnimations() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        if (edgeAnimator != null) {
            edgeAnimator.cancel();
            edgeAnimator = null;
        }
    }
}
