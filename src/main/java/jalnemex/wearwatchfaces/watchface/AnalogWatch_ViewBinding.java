package jalnemex.wearwatchfaces.watchface;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.b.a_2;

import jalnemex.wearwatchfaces.R;

public class AnalogWatch_ViewBinding implements Unbinder {
  private AnalogWatch target;

  /**
   * Fills each field from the view carrying the matching id; the quoted field name identifies
   * which binding failed.
   */
  public AnalogWatch_ViewBinding(AnalogWatch target, View source) {
    this.target = target;

    target.face = a_2.b(source, R.id.face, "field 'face'", ImageView.class);
    target.overlay = a_2.b(source, R.id.overlay, "field 'overlay'", ImageView.class);
    target.handHour = a_2.b(source, R.id.hand_hour, "field 'handHour'", ImageView.class);
    target.handMinute = a_2.b(source, R.id.hand_minute, "field 'handMinute'", ImageView.class);
    target.handSecond = a_2.b(source, R.id.hand_second, "field 'handSecond'", ImageView.class);
  }

  @Override
  public void unbind() {
    AnalogWatch target = this.target;
    this.target = null;

    target.face = null;
    target.overlay = null;
    target.handHour = null;
    target.handMinute = null;
    target.handSecond = null;
  }
}
