/*
 * Floating, draggable ad bubble laid over an Activity, with an expandable web panel. The
 * constructor builds the views only when given an Activity, keeps everything GONE, and starts
 * Fetcher to download the bubble image; onPostExecute shows the bubble once the image, or a
 * fallback star, is ready. A single touch listener drives the interaction. A tap opens or
 * collapses the web panel and reports a click, a drag moves the bubble and snaps it to the nearest
 * side edge, and dropping it on the bottom close target calls eMMaBaseSDK.closeAdBall. close()
 * removes and nulls the child views, and later callbacks check for null.
 */
package com.solvalio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class to create Ad Ball View.
 */
class eMMaAdBall extends FrameLayout {
    private ImageView adBall;
    /**
     * True once the finger has moved more than 10 px since ACTION_DOWN; it separates a tap from a
     * drag on ACTION_UP.
     */
    private boolean moving = false;

    private TextView closeAdBall;
    private View closeBackground;

    private LinearLayout webview;

    /**
     * Screen size in pixels from the Activity's display metrics, read once at construction; it
     * sets the centre position and the close-target zone.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Spacing and bubble size in pixels, derived from density-independent values in the
     * constructor.
     */
    private int bottomSpace = 0;
    private int imageSize;

    /**
     * True when the bubble is anchored to the left edge. When false it is anchored right and its
     * margin counts from the right edge, which is why drags invert dx.
     */
    private boolean leftGravity = true;
    /**
     * True while the web panel is open and the bubble sits at the top centre.
     */
    private boolean showingContent = false;
    /**
     * True while the bubble is over the close target during a drag; it decides whether releasing
     * the finger closes the ad.
     */
    private boolean inTrash = false;

    /**
     * Pixel Y the bubble returns to when the panel collapses; it is overwritten with the current
     * top margin each time the panel opens.
     */
    private int lastYPos = 100;

    private String campaignId = null;

    /**
     * Passed with the campaign id to onCommunicationClicked when the panel is opened.
     */
    private final int communicationId = 4;

    /**
     * Creates a new ad ball.
     * @param context The context for the ad ball.
     * @param campaignId The analytics campaign id.
     * @param webviewUrl The ad ball html file url.
     * @param ballImageUrl The ad ball image url.
     * @param ewi The web view interface to control the ad ball behavior.
     */
    eMMaAdBall(Context context, String campaignId, String webviewUrl, String ballImageUrl,
               eMMaWebViewInterface ewi) {

        super(context);

        this.campaignId = campaignId;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Any other context leaves every child view null and the layout empty, because the screen
        // metrics come from the Activity's window manager.
        if (context instanceof Activity) {

            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth = displaymetrics.widthPixels;
            screenHeight = displaymetrics.heightPixels;

            adBall = new ImageView(context);
            adBall.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Converts dp to px with densityDpi / 160. At 320 dpi the bubble is 132 px,
            // bottomSpace is 30 px and the start top margin is 200 px.
            imageSize = (int) (66f * (getResources().getDisplayMetrics().densityDpi / 160f));
            bottomSpace = (int) (15f * (getResources().getDisplayMetrics().densityDpi / 160f));

            LayoutParams params = new LayoutParams(imageSize, imageSize, Gravity.TOP | Gravity.LEFT);
            params.topMargin = (int) (100f * (getResources().getDisplayMetrics().densityDpi / 160f));

            initWebView(context);

            WebView web = eMMaWebView.getWebView(context, webviewUrl, ewi, true, true);

            LayoutParams webParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);

            closeAdBall = new TextView(context);
            closeAdBall.setText("X");
            closeAdBall.setTypeface(Typeface.SANS_SERIF);
            // Integer division sets the X size: 132 / 5 gives 26.
            closeAdBall.setTextSize(imageSize / 5);
            closeAdBall.setTextColor(Color.BLACK);
            closeAdBall.setGravity(Gravity.CENTER);

            GradientDrawable gdc = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xDDEEEEEE, 0xDDEEEEEE, 0xEEFFFFFF});
            // A radius of half the side turns the square close target into a circle.
            gdc.setCornerRadius(imageSize / 2);
            setDrawableAsBackground(gdc);

            final LayoutParams closeParams = new LayoutParams(imageSize, imageSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Starts the close target 2 * bottomSpace above the bottom; the trash case in
            // ACTION_MOVE enlarges it and restores it from the same params object.
            closeParams.bottomMargin = bottomSpace * 2;

            adBall.setOnTouchListener(new OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Records the starting margins and raw screen coordinates, since moves
                            // are computed as offsets from this point and not as increments.
                            initialX = params.leftMargin;
                            initialY = params.topMargin;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            closeAdBall.setVisibility(View.VISIBLE);
                            closeBackground.setVisibility(View.VISIBLE);

                            // An open panel is hidden as soon as a touch starts, so it never shows
                            // while the bubble is dragged.
                            if (showingContent) {
                                setWebviewVisibility(View.INVISIBLE);
                            }
                            moving = false;
                            return true;
                        case MotionEvent.ACTION_UP:

                            // Three outcomes are possible. A tap while open collapses the panel, a
                            // tap while closed opens it, and a drag either closes the ad or snaps
                            // it to a side. ACTION_MOVE clears showingContent once a drag starts,
                            // so every drag reaches the last branch.
                            if (showingContent) {
                                if (!moving) {

                                    showingContent = false;
                                    params.rightMargin = params.leftMargin = 0;
                                    params.topMargin = lastYPos;
                                    updateViewLayout(adBall, params);
                                    setWebviewVisibility(View.INVISIBLE);
                                }
                            } else if (!moving) {

                                showingContent = true;
                                // Centres the bubble horizontally: with width 1080 and size 132
                                // the margin is 474. Y is saved first so collapsing can restore
                                // it.
                                params.leftMargin = params.rightMargin = (screenWidth - imageSize) / 2;
                                lastYPos = params.topMargin;
                                params.topMargin = bottomSpace / 3;
                                updateViewLayout(adBall, params);
                                setWebviewVisibility(View.VISIBLE);
                                eMMaBaseSDK.onCommunicationClicked(communicationId, campaignId);
                            } else {

                                if (inTrash) {
                                    eMMaBaseSDK.closeAdBall();
                                } else {
                                    // A margin past the centre line means the bubble is nearer the
                                    // opposite edge, so the anchor flips. With width 1080 and size
                                    // 132, a margin over 474 flips; a left margin of 600 becomes
                                    // right-anchored with margin 0.
                                    if (params.leftMargin > ((screenWidth - imageSize) / 2)) {

                                        leftGravity = !leftGravity;

                                        if (leftGravity) {
                                            params.gravity = Gravity.TOP | Gravity.LEFT;
                                        } else {
                                            params.gravity = Gravity.TOP | Gravity.RIGHT;
                                        }
                                    }

                                    params.rightMargin = params.leftMargin = 0;

                                    updateViewLayout(adBall, params);
                                }
                            }

                            // When released over the close target, the target and shadow are left
                            // visible and moving is not reset, since the ad is being closed.
                            if (!inTrash) {
                                closeAdBall.setVisibility(View.INVISIBLE);
                                closeBackground.setVisibility(View.INVISIBLE);
                                moving = false;
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float dx = event.getRawX() - initialTouchX;
                            float dy = event.getRawY() - initialTouchY;

                            // Manhattan distance in raw pixels; a total under 10 px is still
                            // treated as a tap.
                            if (Math.abs(dx) + Math.abs(dy) > 10) {
                                moving = true;
                                if (leftGravity) {
                                    params.rightMargin = params.leftMargin = initialX + (int) dx;
                                } else {
                                    params.rightMargin = params.leftMargin = initialX - (int) dx;
                                }

                                params.topMargin = initialY + (int) dy;
                                updateViewLayout(adBall, params);

                                // Bottom-centre zone for the close target. With a 1920x1080
                                // screen, bottomSpace 30 and size 132, the top margin must exceed
                                // 1596 and the left margin must lie between 342 and 606.
                                if ((params.topMargin > screenHeight - 2 * bottomSpace - 2 * imageSize) &&
                                        (params.leftMargin > ((screenWidth / 2) - 1.5f * imageSize)) &&
                                        (params.leftMargin < ((screenWidth / 2) + imageSize / 2))) {

                                    inTrash = true;
                                    // Grows the target to 1.3 times its size (132 to 171 px) and
                                    // lowers its bottom margin so it stays roughly centred where
                                    // it was.
                                    int bigSize = (int) (imageSize * 1.3f);
                                    closeParams.width = bigSize;
                                    closeParams.height = bigSize;
                                    closeParams.bottomMargin = (int) (2 * bottomSpace - imageSize * 0.15f);
                                    setCloseButtonShape(true, bigSize / 2);
                                    updateViewLayout(closeAdBall, closeParams);
                                } else if (inTrash) {
                                    inTrash = false;
                                    closeParams.width = imageSize;
                                    closeParams.height = imageSize;
                                    closeParams.bottomMargin = 2 * bottomSpace;
                                    setCloseButtonShape(false, imageSize / 2);
                                    updateViewLayout(closeAdBall, closeParams);
                                }

                                showingContent = false;
                            }
                            return true;
                    }
                    return false;
                }
            });

            View spacer = new View(context);
            // The spacer leaves room above the panel for the bubble pinned at the top; with
            // bottomSpace 30 its height is size + 20, since 30 / 3 * 2 is 20 in integer math.
            webview.addView(spacer, LayoutParams.MATCH_PARENT, imageSize +
                    (bottomSpace / 3 * 2));

            FlechaView flecha = new FlechaView(context);
            webview.addView(flecha, LayoutParams.MATCH_PARENT, imageSize / 5);

            View divider = new View(context);
            divider.setBackgroundColor(0xFFDDDDDD);
            webview.addView(divider, LayoutParams.MATCH_PARENT, 3);

            webview.addView(web, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            closeBackground = new View(context);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x88000000, 0x88000000, 0x00000000});
            gd.setCornerRadius(0);
            closeBackground.setBackgroundDrawable(gd);

            LayoutParams closeBParams = new LayoutParams(LayoutParams.MATCH_PARENT, imageSize + bottomSpace * 4, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            // Add order sets the drawing order: the panel is at the back, then the shadow, then
            // the close target, with the bubble on top.
            addView(webview, webParams);
            addView(closeBackground, closeBParams);
            addView(closeAdBall, closeParams);
            addView(adBall, params);

            // Everything starts GONE and stays hidden until Fetcher finishes, so no empty bubble
            // appears while the image downloads.
            setWebviewVisibility(View.GONE);
            adBall.setVisibility(View.GONE);
            closeAdBall.setVisibility(View.GONE);
            closeBackground.setVisibility(View.GONE);
            setVisibility(View.GONE);

            Fetcher task = new Fetcher();
            task.execute(new String[]{ballImageUrl});
        }
    }

    void initWebView(Context context) {

        webview = new LinearLayout(context);
        webview.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Removes and nulls the child views. Fetcher.onPostExecute and setWebviewVisibility check for
     * null, so a download finishing after close does nothing visible.
     */
    void close() {

        if (adBall != null) {
            removeView(adBall);
        }
        if (closeAdBall != null) {
            removeView(closeAdBall);
        }
        if (closeBackground != null) {
            removeView(closeBackground);
        }
        if (webview != null) {
            removeView(webview);
        }

        adBall = null;
        closeAdBall = null;
        closeBackground = null;
        webview = null;
    }

    /**
     * Blocking network read; it is called only from Fetcher.doInBackground, off the main thread. A
     * malformed URL, an I/O error or an undecodable stream leaves bitmap null and returns the
     * framework star drawable instead.
     */
    private Drawable drawableFromUrl(String url) {

        Bitmap bitmap = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();

            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // Falls back to a framework drawable when the image could not be loaded
        return (bitmap != null) ? new BitmapDrawable(bitmap) : getResources().getDrawable(android.R.drawable.btn_star_big_on);
    }

    /**
     * Downloads the bubble image in the background. The drawable is passed to onPostExecute
     * through the bimage field, and the String result is always null.
     */
    class Fetcher extends AsyncTask<String, Void, String> {
        private Drawable bimage;

        @Override
        protected String doInBackground(String... urls) {

            bimage = drawableFromUrl(urls[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // The null check covers close() having run during the download.
            if (adBall != null) {
                adBall.setImageDrawable(bimage);
                adBall.setVisibility(View.VISIBLE);
                setVisibility(View.VISIBLE);
            }

            // Hides the panel again after showing the bubble, so the bubble appears collapsed.
            setWebviewVisibility(View.GONE);

            if (closeAdBall != null) {
                closeAdBall.setVisibility(View.GONE);
                closeBackground.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the visibility to the container and to every child, and pairs a translucent black
     * backdrop with VISIBLE and a transparent one otherwise. With no container, it hides the
     * bubble instead.
     */
    private void setWebviewVisibility(int visibility) {

        if (webview != null) {
            webview.setVisibility(visibility);

            for (int i = 0; i < webview.getChildCount(); i++) {
                View view = webview.getChildAt(i);
                view.setVisibility(visibility);
            }

            if (visibility == View.VISIBLE) {
                webview.setBackgroundColor(0xAA000000);
            } else {
                webview.setBackgroundColor(0x00000000);
            }

        } else if (adBall != null) {
            adBall.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the close target between its hover style, a white X on a dark circle, and its
     * normal style, a black X on a light circle, using r as the corner radius.
     */
    private void setCloseButtonShape(boolean onHover, int r) {

        if (onHover) {
            // ON HOVER VIEW
            closeAdBall.setTextColor(Color.WHITE);
            GradientDrawable gdc = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xff000000, 0xff000000, 0xAA000000});
            gdc.setCornerRadius(r);
            setDrawableAsBackground(gdc);
        } else {
            // ORIGINAL VIEW
            closeAdBall.setTextColor(Color.BLACK);
            GradientDrawable gdc = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xDDEEEEEE, 0xDDEEEEEE, 0xEEFFFFFF});
            gdc.setCornerRadius(r);
            setDrawableAsBackground(gdc);
        }
    }

    /**
     * Always styles closeAdBall. It uses setBackground from API 16 and setBackgroundDrawable below
     * that.
     */
    private void setDrawableAsBackground(Drawable drawable) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeAdBall.setBackground(drawable);
        } else {
            closeAdBall.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Draws the small pointer between the bubble spacer and the web content.
     */
    public class FlechaView extends View {
        Paint paint = new Paint();

        public FlechaView(Context context) {
            super(context);

            this.paint.setColor(0xffDDDDDD);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setAntiAlias(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            Path path = new Path();

            // Triangle with its apex at top centre and a base twice the view height. For width
            // 1080 and height 26, the points are (540,0), (566,26) and (514,26).
            path.moveTo(width / 2, 0);
            path.lineTo((width / 2) + height, height);
            path.lineTo((width / 2) - height, height);
            path.close();

            canvas.drawPath(path, this.paint);
        }
    }
}
