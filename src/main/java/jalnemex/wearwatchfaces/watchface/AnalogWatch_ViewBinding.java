/*
 * Assigns AnalogWatch's five ImageView fields from the views with matching ids in a source view,
 * and nulls them again on unbind.
 */
package jalnemex.wearwatchfaces.watchface;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jalnemex.wearwatchfaces.R;

public class AnalogWatch_ViewBinding implements Unbinder {
  private AnalogWatch target;

  /**
   * findRequiredViewAsType throws if an id is absent or not an ImageView, naming the field in the
   * message.
   */
  public AnalogWatch_ViewBinding(AnalogWatch target, View source) {
    this.target = target;

    target.face = Utils.findRequiredViewAsType(source, R.id.face, "field 'face'", ImageView.class);
    target.overlay = Utils.findRequiredViewAsType(source, R.id.overlay, "field 'overlay'", ImageView.class);
    target.handHour = Utils.findRequiredViewAsType(source, R.id.hand_hour, "field 'handHour'", ImageView.class);
    target.handMinute = Utils.findRequiredViewAsType(source, R.id.hand_minute, "field 'handMinute'", ImageView.class);
    target.handSecond = Utils.findRequiredViewAsType(source, R.id.hand_second, "field 'handSecond'", ImageView.class);
  }

  @Override
  public void unbind() {
    AnalogWatch target = this.target;
    // The binding drops its reference to the view before clearing the view's fields.
    this.target = null;

    target.face = null;
    target.overlay = null;
    target.handHour = null;
    target.handMinute = null;
    target.handSecond = null;
  }
}
