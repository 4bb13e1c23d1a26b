/*
 * Turns a server response into a coloured text strip laid over the top of the current activity,
 * where the status bar sits. parseStripResponse checks the response codes, reads the message,
 * colours and shown time, and hands them to showStrip when the filter check passes. showStrip
 * wraps a ScrollTextView in a coloured LinearLayout and adds it to the activity's content frame.
 * When full-screen mode applies, it also hides the status bar and pads the main view down by that
 * bar's height. Posted runnables then start the scroll after one second and, for a positive shown
 * time, undo the padding and remove the strip.
 */
package com.solvalio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

class eMMaStripManager {

    /**
     * Bool variable for indicate if the view is going to adopt FullScreen mode automatically
     * Default: True
     */
    private static boolean configFullScreen = true;

    /**
     * Indicates the view to which the FullScreen mode is going to be applied
     * When it is null, the main view will be used by default
     */
    private static View appMainView = null;


    /**
     * getInt, getJSONObject, getString and getLong throw JSONException when a field is missing, so
     * an incomplete response shows no strip; FILTER_INFO alone is optional.
     */
    public static void parseStripResponse(Context ctx, JSONObject object) throws JSONException {

        if (object.getInt("status") == 200 && object.getInt("error") == 0)
        {
            //Get the content of the response as an JSONObject
            JSONObject response = object.getJSONObject("response");

            String texto;
            String fondo;
            String colorTexto;
            long tiempoVisibilidad;
            texto = response.getString("emma_message");
            // The response colours are read as hex digits only; '#' is prefixed to give the form
            // Color.parseColor reads in showStrip.
            fondo = "#" + response.getString("emma_background_color");
            colorTexto = "#" + response.getString("emma_text_color");
            // For example emma_shown_time 5 gives 5000 ms; 0 gives 0, for which showStrip posts no
            // removal, so the strip stays and keeps scrolling.
            tiempoVisibilidad = response.getLong("emma_shown_time") * 1000; //Show time in ms
            if (eMMaBaseSDK.checkFilterInfo(response.optJSONObject("FILTER_INFO"))) {
                showStrip(ctx, texto, tiempoVisibilidad, colorTexto, fondo);
            }

        }

    }

    public static void showStrip(Context ctx, String texto, long tiempoVisibilidad, String colorTexto, String fondo)
    {
        // A Context that is not an Activity shows nothing, because the content frame and window
        // flags are reached through the activity.
        if (ctx instanceof Activity) {
            final Activity activity = (Activity) ctx;
            // A window that is already full-screen, by the app or by a strip still shown, is left
            // alone: this strip neither sets nor clears the mode.
            final boolean fullScreen = configFullScreen
                    && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
            // The rootLayout view to show the strip over
            final FrameLayout rootLayout = (FrameLayout)activity.findViewById(android.R.id.content);
            // Unless a view is set, the last child of this activity's content frame is used.
            final View mainView = appMainView != null ? appMainView : rootLayout.getChildAt(rootLayout.getChildCount() - 1);
            // Captured before any change so the removal runnable restores the exact original top
            // padding.
            final int paddingTop = mainView.getPaddingTop();

            final ScrollTextView strip = new ScrollTextView(ctx);
            // The strip is as tall as the status bar, or 0 px when that system dimension is not
            // found, so in full-screen mode it fills the area the hidden bar leaves.
            strip.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getStatusBarHeight(activity)));
            strip.setTextColor(Color.parseColor(colorTexto));
            strip.setSingleLine(true);
            strip.setText(texto);
            strip.setGravity(Gravity.CENTER_VERTICAL);
            strip.setSelected(true);

            final LinearLayout horizontalScrollView = new LinearLayout(ctx);
            horizontalScrollView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            horizontalScrollView.setBackgroundColor(Color.parseColor(fondo));


            // One per shown second, or 10 when the time is 0; 5000 ms gives 5.
            int times = (int)tiempoVisibilidad /1000;
            if (tiempoVisibilidad == 0){
                times = 10;
            }
            multiplyTextInString(strip, times);

            horizontalScrollView.addView(strip);

            // startScroll reads getWidth() to place the text just past the right edge, and the
            // width is only known after layout, which the one-second delay allows for.
            Handler scrollHandler = new Handler();
            scrollHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    strip.startScroll();
                }
            }, 1000);

            rootLayout.addView((View)horizontalScrollView);

            // The main view moves down by the status bar height so the strip, drawn at the top of
            // the frame over existing content, does not cover it.
            if (fullScreen) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mainView.setPadding(mainView.getPaddingLeft(), paddingTop + getStatusBarHeight(activity), mainView.getPaddingRight(), mainView.getPaddingBottom());
            }
            
            if(tiempoVisibilidad > 0)
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // fullScreen was captured when this strip was shown, so only a strip that
                        // set the flag clears it and restores the padding.
                        if (fullScreen) {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            mainView.setPadding(mainView.getPaddingLeft(), paddingTop, mainView.getPaddingRight(), mainView.getPaddingBottom());
                        }
                        strip.setVisibility(View.GONE);
                        rootLayout.removeView(horizontalScrollView);
                    }
                }, tiempoVisibilidad);
            }
        }

    }

    private static void moveScroll(final TextView scrollView) {
        if (scrollView.getScrollX() < (scrollView.getWidth() - scrollView.getRootView().getWidth())) {
            scrollView.scrollBy(1, 0);
        }
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run () {
                moveScroll(scrollView);
            }
        }, 5L);
    }

    private static void multiplyTextInString(TextView textView, int times) {
        String text = textView.getText().toString();
        for (int i = 0; i < times; i++) {
            textView.getText().toString();
        }
        textView.setText(text);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when it
     * is absent, and the result then stays 0.
     */
    private static int getStatusBarHeight(Activity ctx) {
        int result = 0;
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * TextView that scrolls its single line from right to left with a linear Scroller and restarts
     * from the right edge each time a pass ends; it stays INVISIBLE until the first scroll begins.
     */
    private static class ScrollTextView extends TextView
    {
        private Scroller mSlr;
        private int mRndDuration = 10000;
        private int mXPaused = 0;
        private boolean mPaused = true;

        /**
         * Each constructor chains down and reapplies single line, no ellipsis and INVISIBLE, so
         * the text is not drawn unscrolled before scrolling starts.
         */
        public ScrollTextView(Context context) {
            this(context, null);
            setSingleLine();
            setEllipsize(null);
            setVisibility(INVISIBLE);
        }

        public ScrollTextView(Context context, AttributeSet attrs) {
            this(context, attrs, android.R.attr.textViewStyle);
            setSingleLine();
            setEllipsize(null);
            setVisibility(INVISIBLE);
        }

        public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setSingleLine();
            setEllipsize(null);
            setVisibility(INVISIBLE);
        }

        /**
         * An origin of minus the view width puts the start of the text at the right edge; mPaused
         * is set first because resumeScroll returns early unless paused.
         */
        public void startScroll() {
            // begin from right-most
            mXPaused = -1 * getWidth();
            mPaused = true;
            resumeScroll();
        }

        public void resumeScroll() {
            if (!mPaused)
                return;
            // Do not ellipsize the text
            setHorizontallyScrolling(true);
            // Use LinearInterpolator for steady scrolling
            mSlr = new Scroller(this.getContext(), new LinearInterpolator());
            setScroller(mSlr);
            int scrollingLen = calculateScrollingLen();
            // The pass always ends at x equal to the text width, where the text has left on the
            // left. Example: width 1080, text 2000 px gives scrollingLen 3080. From the start,
            // mXPaused is -1080, so distance is 3080 and duration 10000 ms. Resumed at x 500,
            // distance is 3080 - 1580 = 1500 and duration 10000*1500/3080 = 4870 ms, computed in
            // int arithmetic before the Double.
            int distance = scrollingLen - (getWidth() + mXPaused);
            int duration = new Double(mRndDuration * distance * 1 / scrollingLen).intValue();
            setVisibility(VISIBLE);
            mSlr.startScroll(mXPaused, 0, distance, 0, duration);
            invalidate();
            mPaused = false;
        }

        private int calculateScrollingLen() {
            TextPaint tp = getPaint();
            Rect rect = new Rect();
            String strTxt = getText().toString();
            tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
            int scrollingLen = rect.width() + getWidth();
            rect = null;
            return scrollingLen;
        }

        /**
         * Saving the current x lets resumeScroll cover only the remaining distance at the same
         * speed.
         */
        public void pauseScroll() {
            if (null == mSlr)
                return;
            if (mPaused)
                return;
            mPaused = true;
            mXPaused = mSlr.getCurrX();
            mSlr.abortAnimation();
        }

        @Override
        public void computeScroll() {
            super.computeScroll();
            if (null == mSlr)
                return;
            // computeScroll runs as the view draws; a finished, unpaused scroller restarts from
            // the right edge, so the text repeats until the strip is removed.
            if (mSlr.isFinished() && (!mPaused)) {
                startScroll();
            }
        }

        public int getRndDuration() {
            return mRndDuration;
        }

        public void setRndDuration(int duration) {
            this.mRndDuration = duration;
        }

        public boolean isPaused() {
            return mPaused;
        }
    }
}
