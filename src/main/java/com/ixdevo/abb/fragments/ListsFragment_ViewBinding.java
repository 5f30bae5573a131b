package com.ixdevo.abb.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixdevo.abb.R;

/**
 * Fills recyclerView from the layout; binding fails if that view is missing.
 */
public class ListsFragment_ViewBinding implements Unbinder {

  public ListsFragment_ViewBinding(ListsFragment target, View source) {
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);

  }

  @Override
  public void unbind() {
  }
}
