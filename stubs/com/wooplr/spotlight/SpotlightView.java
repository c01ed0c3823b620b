// Stand-in for the Spotlight library (com.wooplr.spotlight), which is not available to this
// build. A plain overlay on the activity's window: a mask with a ring around the target and
// the heading and text beside it. A tap on the target dismisses it (and clicks the target if
// performClick), a tap elsewhere only if dismissOnTouch, Back if dismissOnBackPress. Each usage
// id is shown once (remembered in SharedPreferences). Animation settings are kept and ignored.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wooplr.spotlight.utils.SpotlightListener;

public class SpotlightView extends FrameLayout {
    private static final String PREFS = "spotlight_standin_usage_ids";

    private final Builder config;
    private final LinearLayout texts;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float cx, cy, radius;
    private boolean dismissed;

    private SpotlightView(Activity activity, Builder config) {
        super(activity);
        this.config = config;
        setWillNotDraw(false);
        setFocusableInTouchMode(true);
        texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        texts.setPadding(pad, 0, pad, 0);
        texts.addView(text(activity, config.headingText, config.headingColor, config.headingSize));
        texts.addView(text(activity, config.subHeadingText, config.subHeadingColor, config.subHeadingSize));
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView text(Context context, String text, int color, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] target = new int[2];
        int[] self = new int[2];
        config.target.getLocationInWindow(target);
        getLocationInWindow(self);
        cx = target[0] - self[0] + config.target.getWidth() / 2f;
        cy = target[1] - self[1] + config.target.getHeight() / 2f;
        radius = Math.max(dp(24), Math.max(config.target.getWidth(), config.target.getHeight()) / 2f + dp(8));
        float gap = radius + dp(16);
        texts.setY(cy < getHeight() / 2f ? cy + gap : Math.max(0, cy - gap - texts.getHeight()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(config.maskColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(config.lineAndArcColor);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean onTarget = Math.hypot(event.getX() - cx, event.getY() - cy) <= radius;
            if (onTarget) {
                dismiss();
                if (config.performClick) {
                    config.target.performClick();
                }
            } else if (config.dismissOnTouch) {
                dismiss();
            }
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && config.dismissOnBackPress) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (config.listener != null) {
            config.listener.onUserClicked(config.usageId);
        }
    }

    public static class Builder {
        private final Activity activity;
        private View target;
        private String usageId;
        private String headingText = "";
        private String subHeadingText = "";
        private int maskColor = 0xCC000000;
        private int lineAndArcColor = Color.parseColor("#eb273f");
        private int headingColor = Color.parseColor("#eb273f");
        private int subHeadingColor = Color.WHITE;
        private int headingSize = 24;
        private int subHeadingSize = 16;
        private boolean performClick;
        private boolean dismissOnTouch;
        private boolean dismissOnBackPress;
        private SpotlightListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setConfiguration(SpotlightConfig configuration) {
            if (configuration != null) {
                maskColor = configuration.maskColor;
                headingColor = configuration.headingTvColor;
                lineAndArcColor = configuration.lineAndArcColor;
                headingSize = configuration.headingTvSize;
                subHeadingSize = configuration.subHeadingTvSize;
            }
            return this;
        }

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        public Builder usageId(String usageId) {
            this.usageId = usageId;
            return this;
        }

        public Builder headingTvText(String text) {
            headingText = text;
            return this;
        }

        public Builder subHeadingTvText(String text) {
            subHeadingText = text;
            return this;
        }

        public Builder headingTvColor(int color) {
            headingColor = color;
            return this;
        }

        public Builder subHeadingTvColor(int color) {
            subHeadingColor = color;
            return this;
        }

        public Builder headingTvSize(int sizeSp) {
            headingSize = sizeSp;
            return this;
        }

        public Builder subHeadingTvSize(int sizeSp) {
            subHeadingSize = sizeSp;
            return this;
        }

        public Builder maskColor(int color) {
            maskColor = color;
            return this;
        }

        public Builder lineAndArcColor(int color) {
            lineAndArcColor = color;
            return this;
        }

        public Builder performClick(boolean performClick) {
            this.performClick = performClick;
            return this;
        }

        public Builder dismissOnTouch(boolean dismissOnTouch) {
            this.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder dismissOnBackPress(boolean dismissOnBackPress) {
            this.dismissOnBackPress = dismissOnBackPress;
            return this;
        }

        public Builder setListener(SpotlightListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This setter and the four below it return the builder and change nothing, so nothing
         * animates, while the library uses the durations for its reveal, line and text fade-in.
         */
        public Builder introAnimationDuration(long millis) {
            return this;
        }

        public Builder fadeinTextDuration(long millis) {
            return this;
        }

        public Builder lineAnimDuration(long millis) {
            return this;
        }

        public Builder enableRevealAnimation(boolean enable) {
            return this;
        }

        public Builder enableDismissAfterShown(boolean enable) {
            return this;
        }

        /** Adds the overlay to the window; returns null (shows nothing) if the usage id was shown before. */
        public SpotlightView show() {
            if (target == null || activity.isFinishing()) {
                return null;
            }
            if (usageId != null) {
                SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                if (prefs.getBoolean(usageId, false)) {
                    return null;
                }
                prefs.edit().putBoolean(usageId, true).apply();
            }
            SpotlightView view = new SpotlightView(activity, this);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.requestFocus();
            return view;
        }
    }
}
