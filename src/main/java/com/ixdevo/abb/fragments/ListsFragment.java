/*
 * Shows the lists from the app configuration's options as a vertical list. A tap on a row opens
 * that list in the player through PlayerBridge, using the entry's id and title.
 */
package com.ixdevo.abb.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixdevo.abb.AppConfig;
import com.ixdevo.abb.R;
import com.ixdevo.abb.adapters.ListAdapter;
import com.ixdevo.abb.bridge.PlayerBridge;

public class ListsFragment extends Fragment {

    @BindView(R.id.recyclerView)
    public RecyclerView recyclerView;

    private ListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lists, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding happens after inflation here, so recyclerView is set before it is used below.
        ButterKnife.bind(this, view);

        adapter = new ListAdapter(getActivity());
        // The lists are read once, when the view is created; a later configuration change shows
        // only after the view is rebuilt.
        adapter.setItems(AppConfig.getInstance().settings.options.lists);

        adapter.setOnItemClickListener((entry, position) -> {
            PlayerBridge.openList(entry.id, entry.title);
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

}
