// Stand-in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview), which is
// not available to this build. A plain overlay on the activity's window: a mask with a hole
// round the target, the title, the content and the dismiss text; a tap anywhere dismisses it.
// With singleUse(id) it is shown once per id (remembered in SharedPreferences).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builder.show creates the overlay at once but adds it to the decor view only in a main-looper
 * callback after the delay. That callback skips a finishing activity, reads the single-use flag
 * again and sets it before adding, while a null target or an id already set returns the view
 * without adding it. Each layout places the hole from the target's window position relative to the
 * overlay, and puts the text block below the hole when its centre is in the upper half, otherwise
 * above it.
 */
public class MaterialShowcaseView extends FrameLayout {
    private static final String PREFS = "material_showcaseview_standin";

    private final View target;
    private final int maskColour;
    private final LinearLayout texts;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float cx, cy, radius;

    private MaterialShowcaseView(Activity activity, Builder builder) {
        super(activity);
        target = builder.target;
        maskColour = builder.maskColour;
        setWillNotDraw(false);
        texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        texts.setPadding(pad, 0, pad, 0);
        texts.addView(text(activity, builder.title, 22));
        texts.addView(text(activity, builder.content, 16));
        TextView dismiss = text(activity, builder.dismissText, 18);
        dismiss.setPadding(0, dp(16), 0, 0);
        texts.addView(dismiss);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView text(Context context, CharSequence text, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] at = new int[2];
        int[] self = new int[2];
        target.getLocationInWindow(at);
        getLocationInWindow(self);
        cx = at[0] - self[0] + target.getWidth() / 2f;
        cy = at[1] - self[1] + target.getHeight() / 2f;
        radius = Math.max(dp(24), Math.max(target.getWidth(), target.getHeight()) / 2f + dp(8));
        float gap = radius + dp(16);
        texts.setY(cy < getHeight() / 2f ? cy + gap : Math.max(0, cy - gap - texts.getHeight()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        paint.setColor(maskColour);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private View target;
        private CharSequence title;
        private CharSequence content;
        private CharSequence dismissText;
        private int delayMillis;
        private String singleUseId;
        private int maskColour = 0xDD335075;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setTitleText(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            this.dismissText = dismissText;
            return this;
        }

        public Builder setDelay(int delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        public Builder singleUse(String showcaseId) {
            this.singleUseId = showcaseId;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            this.maskColour = maskColour;
            return this;
        }

        /** Adds the overlay to the window after the delay, unless its single-use id was shown before. */
        public MaterialShowcaseView show() {
            final MaterialShowcaseView view = new MaterialShowcaseView(activity, this);
            final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (target == null || (singleUseId != null && prefs.getBoolean(singleUseId, false))) {
                return view;
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (activity.isFinishing() || (singleUseId != null && prefs.getBoolean(singleUseId, false))) {
                    return;
                }
                if (singleUseId != null) {
                    prefs.edit().putBoolean(singleUseId, true).apply();
                }
                ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }, delayMillis);
            return view;
        }
    }
}
