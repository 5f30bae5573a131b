/*
 * Binds the three views of InfoItemsFragment's layout to its public fields by id.
 * findRequiredViewAsType throws if a view is missing or has another type, so the layout must
 * contain all three ids. unbind drops the target reference and clears those fields.
 */
package com.ixdevo.abb.fragments;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixdevo.abb.R;

public class InfoItemsFragment_ViewBinding implements Unbinder {

  private InfoItemsFragment target;

  public InfoItemsFragment_ViewBinding(InfoItemsFragment target, View source) {
    this.target = target;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);

    target.loaderLayout = Utils.findRequiredViewAsType(source, R.id.loaderLayout, "field 'loaderLayout'", RelativeLayout.class);

    target.noResultLayout = Utils.findRequiredViewAsType(source, R.id.noResultLayout, "field 'noResultLayout'", RelativeLayout.class);



  }

  /**
   * Clears the bound fields, so the fragment no longer holds the views.
   */
  @Override
  public void unbind() {
    // The local copy lets the target reference be cleared before its fields are.
    InfoItemsFragment target = this.target;
    this.target = null;
    target.recyclerView = null;
    target.loaderLayout = null;
    target.noResultLayout = null;
  }
}
