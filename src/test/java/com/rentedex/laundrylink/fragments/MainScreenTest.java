package com.rentedex.laundrylink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.activities.MainActivity;
import com.rentedex.laundrylink.usersession.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util.ObjectHolder;
import testing.Backend;
import testing.TestSetup;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private SharedApplication app;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        TestSetup.host(app);
        TestSetup.newProcess();
        backend = new Backend();
        assertEquals(UserSession.LoginStatus.Success, app.getUserSession().login("alice@example.com", "alice-pass", new ObjectHolder<>(null)));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void categoriesCountTheLocationsMachines() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        List<String> shown = Backend.await(() -> {
            List<String> t = new ArrayList<>();
            texts(main.getWindow().getDecorView(), t);
            return t.contains("All machines (6)") ? t : null;
        });
        assertTrue(shown.contains("Washers (3)"));
        assertTrue(shown.contains("Dryers (3)"));
    }
}
