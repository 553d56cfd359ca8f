/*
 * Connects GuideGroupChat's view fields to the views of its layout and clears them again through
 * the Butter Knife Unbinder interface. The constructors look up each view by id and assign it
 * straight into the target's fields. unbind later nulls the same fields so the target no longer
 * holds the views.
 */
package com.evverex.hire.localguide.groupChat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evverex.hire.localguide.R;

public class GuideGroupChat_ViewBinding implements Unbinder {
  private GuideGroupChat target;

  @UiThread
  public GuideGroupChat_ViewBinding(GuideGroupChat target) {
    // Without an explicit source, views are searched in the target window's decor view, so the
    // content layout must already be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GuideGroupChat_ViewBinding(GuideGroupChat target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has the wrong type, naming the field in
    // the error; note that messageEditText is bound to the message id.
    target.guideIcon = Utils.findRequiredViewAsType(source, R.id.guideIcon, "field 'guideIcon'", ImageView.class);
    target.guideTitle = Utils.findRequiredViewAsType(source, R.id.guideTitle, "field 'guideTitle'", TextView.class);
    target.guideDescription = Utils.findRequiredViewAsType(source, R.id.guideDescription, "field 'guideDescription'", TextView.class);
    target.tourDate = Utils.findRequiredViewAsType(source, R.id.tourDate, "field 'tourDate'", TextView.class);
    target.tourElapsed = Utils.findRequiredViewAsType(source, R.id.tourElapsed, "field 'tourElapsed'", TextView.class);
    target.topbar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'topbar'", RelativeLayout.class);
    target.chat = Utils.findRequiredViewAsType(source, R.id.chat, "field 'chat'", ListView.class);
    target.messageEditText = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageEditText'", EditText.class);
    target.send = Utils.findRequiredView(source, R.id.send, "field 'send'");
    target.poiMoreOptions = Utils.findRequiredView(source, R.id.poiMoreOptions, "field 'poiMoreOptions'");
    target.fragmentContainer = Utils.findRequiredView(source, R.id.fragmentContainer, "field 'fragmentContainer'");
  }

  @Override
  @CallSuper
  public void unbind() {
    GuideGroupChat target = this.target;
    // Calling unbind a second time throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.guideIcon = null;
    target.guideTitle = null;
    target.guideDescription = null;
    target.tourDate = null;
    target.tourElapsed = null;
    target.topbar = null;
    target.chat = null;
    target.messageEditText = null;
    target.send = null;
    target.poiMoreOptions = null;
    target.fragmentContainer = null;
  }
}
