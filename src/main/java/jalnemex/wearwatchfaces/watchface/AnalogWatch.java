/*
 * A FrameLayout that shows an analog clock from five image views bound among its inflated
 * children. TimeTicker reports time changes to this view as its listener, and each report rotates
 * the hands and redraws. The ticker runs while the view is attached to a window and stops when it
 * is detached. setWatchfaceId loads the normal images from the asset folder named by the id. It
 * depends on the bound views, so it may be called only after onFinishInflate.
 */
package jalnemex.wearwatchfaces.watchface;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import common.wear.watch.app.time.TimeChangeListener;
import common.wear.watch.app.time.TimeTicker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import jalnemex.wearwatchfaces.R;
import timber.log.Timber;

public class AnalogWatch extends FrameLayout implements TimeChangeListener {

    private static final String TAG = AnalogWatch.class.getCanonicalName();

    @BindView(R.id.face)
    ImageView face;

    @BindView(R.id.overlay)
    ImageView overlay;

    @BindView(R.id.hand_hour)
    ImageView handHour;

    @BindView(R.id.hand_minute)
    ImageView handMinute;

    @BindView(R.id.hand_second)
    ImageView handSecond;

    /**
     * Asset folder name; null until setWatchfaceId sets it.
     */
    private Integer watchfaceId;

    public AnalogWatch(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AnalogWatch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AnalogWatch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Returns null when the asset is missing or unreadable, because the IOException is swallowed.
     */
    private Drawable loadDrawable(String path){
        Drawable d = null;
        // get input stream, closed once the image is loaded
        try (InputStream ims = getContext().getAssets().open(path))
        {
            // load image as Drawable
            d = Drawable.createFromStream(ims, null);
        }
        catch(IOException ignored) {}
        return d;
    }

    /**
     * Expects an hour in 0–11; 9:45:30 gives 270 + 22.5 cast to 292, a minute angle of 270 and a
     * second angle of 180.
     */
    private void updateHands(int hour, int minute, int second) {

        int hourRotation = (int) (hour * 30 + minute * 0.5f);
        int minuteRotation = minute * 6;
        int secondRotation = second * 6;

        handHour.setRotation(hourRotation);
        handMinute.setRotation(minuteRotation);
        handSecond.setRotation(secondRotation);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor comes here, so each view owns one ticker with itself as listener.
        timeTicker = new TimeTicker(this);
    }

    private Drawable getDimmedBackgroundDrawable() {
        return loadDrawable(watchfaceId + "/watch_bg_dimmed.png");
    }

    private Drawable getDimmedHandHourDrawable() {
        return loadDrawable(watchfaceId + "/hand_hour_dimmed.png");
    }

    private Drawable getDimmedHandMinuteDrawable() {
        return loadDrawable(watchfaceId + "/hand_minute_dimmed.png");
    }

    private Drawable getDimmedHandSecondDrawable() {
        return loadDrawable(watchfaceId + "/hand_second_dimmed.png");
    }

    private Drawable getNormalBackgroundDrawable() {
        return loadDrawable(watchfaceId + "/watch_bg_normal.png");
    }

    private Drawable getNormalHandHourDrawable() {
        return loadDrawable(watchfaceId + "/hand_hour_normal.png");
    }

    private Drawable getNormalHandMinuteDrawable() {
        return loadDrawable(watchfaceId + "/hand_minute_normal.png");
    }

    private Drawable getNormalHandSecondDrawable() {
        return loadDrawable(watchfaceId + "/hand_second_normal.png");
    }

    private Drawable getOverlayDrawable() {
        return loadDrawable(watchfaceId + "/watch_overlay.png");
    }

    @Override
    public void onTimeChanged(Calendar calendar) {
        Timber.tag(TAG).d("onTimeChanged()");
        // HOUR_OF_DAY % 12 maps 13 to 1 and 0 to 0, keeping the hour in the 0–11 range updateHands
        // expects.
        updateHands(calendar.get(Calendar.HOUR_OF_DAY) % 12, calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        invalidate();
    }

    @Override
    public boolean isAmbientMode() {
        // Always reports interactive mode to the ticker.
        return false;
    }

    private TimeTicker timeTicker;

    @Override
    public void onAttachedToWindow() {
        // this is called after OnFinishInflate method
        super.onAttachedToWindow();
        // Starts time updates only once the view is in a window; onDetachedFromWindow stops them.
        timeTicker.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timeTicker.stop();
    }

    @Override
    protected void onFinishInflate() {
        // this is called before onAttachToWindow method
        super.onFinishInflate();
        // The ids are looked up in the root view rather than only this view; a missing one makes
        // binding throw.
        ButterKnife.bind(this, this.getRootView());
    }

    /**
     * Each missing asset sets its view's image to null; dimmed images are not applied here.
     */
    public void setWatchfaceId(Integer watchfaceId) {
        this.watchfaceId = watchfaceId;
        face.setImageDrawable(getNormalBackgroundDrawable());
        overlay.setImageDrawable(getOverlayDrawable());
        handHour.setImageDrawable(getNormalHandHourDrawable());
        handMinute.setImageDrawable(getNormalHandMinuteDrawable());
        handSecond.setImageDrawable(getNormalHandSecondDrawable());
    }
}
