/*
 * Butter Knife binding for the CreateProfile activity. The constructor finds seven views by id
 * under the given root, which is the window's decor view by default, and assigns them to the
 * activity's fields. Each required lookup throws if its view is missing or of the wrong type.
 * unbind clears the stored target and all seven fields.
 */
package com.evverex.hire.localguide;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CreateProfile_ViewBinding implements Unbinder {
  private CreateProfile target;

  @UiThread
  public CreateProfile_ViewBinding(CreateProfile target) {
    // Binding against the decor view lets the lookups reach any view in the activity's window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateProfile_ViewBinding(CreateProfile target, View source) {
    this.target = target;

    target.profileEmailInsertContainer = Utils.findRequiredView(source, R.id.profileEmailInsertContainer, "field 'profileEmailInsertContainer'");
    target.profileEmailInsert = Utils.findRequiredViewAsType(source, R.id.profileEmailInsert, "field 'profileEmailInsert'", EditText.class);
    target.profilePasswordContainer = Utils.findRequiredView(source, R.id.profilePasswordContainer, "field 'profilePasswordContainer'");
    target.profilePassword = Utils.findRequiredViewAsType(source, R.id.profilePassword, "field 'profilePassword'", EditText.class);
    target.profileConfirmPasswordContainer = Utils.findRequiredView(source, R.id.profileConfirmPasswordContainer, "field 'profileConfirmPasswordContainer'");
    target.profileConfirmPassword = Utils.findRequiredViewAsType(source, R.id.profileConfirmPassword, "field 'profileConfirmPassword'", EditText.class);
    target.saveProfile = Utils.findRequiredViewAsType(source, R.id.saveProfile, "field 'saveProfile'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateProfile target = this.target;
    // Unbinding is allowed once; a second call throws IllegalStateException because target has
    // already been set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileEmailInsertContainer = null;
    target.profileEmailInsert = null;
    target.profilePasswordContainer = null;
    target.profilePassword = null;
    target.profileConfirmPasswordContainer = null;
    target.profileConfirmPassword = null;
    target.saveProfile = null;

  }
}
