package com.ixdevo.abb.player;

import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdevo.abb.R;
import com.ixdevo.abb.adapters.MenuAdapter;

/**
 * Sets the main layout and the left drawer's menu list; holds the player service's binder.
 */
public class BaseActivity extends AppCompatActivity {

    protected MenuAdapter menuAdapter;

    /**
     * The binder of the bound player service, set by PlayerBridge.
     */
    public IBinder playerHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView menuList = findViewById(R.id.menu_list);
        menuList.setLayoutManager(new LinearLayoutManager(this));
        menuAdapter = new MenuAdapter(this);
        menuList.setAdapter(menuAdapter);
    }
}
