package com.evverex.hire.localguide;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the views of SelectPoi by id. Each findRequired call throws if the view is missing from
 * the layout or has the wrong type.
 */
public class SelectPoi_ViewBinding implements Unbinder {
  private SelectPoi target;

  @UiThread
  public SelectPoi_ViewBinding(SelectPoi target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectPoi_ViewBinding(SelectPoi target, View source) {
    this.target = target;

    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", TextView.class);
    target.selectPoiList = Utils.findRequiredViewAsType(source, R.id.selectPoiList, "field 'selectPoiList'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectPoi target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.label = null;
    target.selectPoiList = null;
  }
}
