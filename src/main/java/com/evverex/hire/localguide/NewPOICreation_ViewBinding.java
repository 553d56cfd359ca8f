package com.evverex.hire.localguide;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the views of NewPOICreation by id. Each findRequired call throws if the view is missing
 * from the layout or has the wrong type.
 */
public class NewPOICreation_ViewBinding implements Unbinder {
  private NewPOICreation target;

  @UiThread
  public NewPOICreation_ViewBinding(NewPOICreation target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewPOICreation_ViewBinding(NewPOICreation target, View source) {
    this.target = target;

    target.contentNewPoicreation = Utils.findRequiredViewAsType(source, R.id.content_new_poicreation, "field 'contentNewPoicreation'", ScrollView.class);
    target.addImage = Utils.findRequiredViewAsType(source, R.id.addImage, "field 'addImage'", TextView.class);
    target.imagesContainer = Utils.findRequiredViewAsType(source, R.id.imagesContainer, "field 'imagesContainer'", LinearLayout.class);
    target.poiCreationPhone = Utils.findRequiredViewAsType(source, R.id.poiCreationPhone, "field 'poiCreationPhone'", EditText.class);
    target.poiCreationMobilePhone = Utils.findRequiredViewAsType(source, R.id.poiCreationMobilePhone, "field 'poiCreationMobilePhone'", EditText.class);
    target.poiCreationEmail = Utils.findRequiredViewAsType(source, R.id.poiCreationEmail, "field 'poiCreationEmail'", EditText.class);
    target.poiCreationUrl = Utils.findRequiredViewAsType(source, R.id.poiCreationUrl, "field 'poiCreationUrl'", EditText.class);
    target.poiCreationBlog = Utils.findRequiredViewAsType(source, R.id.poiCreationBlog, "field 'poiCreationBlog'", EditText.class);
    target.poiCreationVAT = Utils.findRequiredViewAsType(source, R.id.poiCreationVAT, "field 'poiCreationVAT'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewPOICreation target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentNewPoicreation = null;
    target.addImage = null;
    target.imagesContainer = null;
    target.poiCreationPhone = null;
    target.poiCreationMobilePhone = null;
    target.poiCreationEmail = null;
    target.poiCreationUrl = null;
    target.poiCreationBlog = null;
    target.poiCreationVAT = null;
  }
}
