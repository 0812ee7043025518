/*
 * Butter Knife binding for MYTHomeActivity: after the superclass binds its views, it looks up
 * R.id.tabs as a required TabLayout into mTabLayout, and unbind clears that field after the
 * superclass unbinds.
 */
package com.alsanix.android.ui;

import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;

import butterknife.internal.Utils;

import com.alsanix.android.R;

public class MYTHomeActivity_ViewBinding<T extends MYTHomeActivity> extends MYTAbstractActivity_ViewBinding<T> {
  @UiThread
  public MYTHomeActivity_ViewBinding(T target, View source) {
    super(target, source);

    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();

    target.mTabLayout = null;
  }
}
