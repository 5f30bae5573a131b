/*
 * Sets ListsFragment's recyclerView from the view with that id, throwing if it is missing or not a
 * RecyclerView. unbind clears both the target reference and the field.
 */
package com.ixdevo.abb.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixdevo.abb.R;

public class ListsFragment_ViewBinding implements Unbinder {

  private ListsFragment target;

  public ListsFragment_ViewBinding(ListsFragment target, View source) {
    this.target = target;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);

  }

  /**
   * Clears the bound fields, so the fragment no longer holds the views.
   */
  @Override
  public void unbind() {
    ListsFragment target = this.target;
    this.target = null;
    target.recyclerView = null;
  }
}
