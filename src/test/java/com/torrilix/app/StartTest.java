package com.torrilix.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrilix.app.UI.Dashboard.ReadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import affirmationsapi.AffirmationApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AffirmationApiServer api;

    @Before
    public void startApi() throws Exception {
        api = new AffirmationApiServer(AffirmationApiServer.DATA).useAsProxy();
    }

    @After
    public void stopApi() {
        // Clearing the proxy properties along with stopping the server keeps later tests in the
        // same JVM from sending HTTP to a closed port.
        api.stop();
    }

    @Test
    public void launcherOpensTheReaderOnTheFirstAffirmation() {
        Activity reader = ReaderTest.openReader();
        assertEquals(ReadActivity.class, reader.getClass());
        assertEquals("I am enough, just as I am today.", ((TextView) reader.findViewById(R.id.txtTitle)).getText().toString());
        ProgressBar progress = reader.findViewById(R.id.progressRead);
        assertEquals(45, progress.getMax());
        assertEquals(1, progress.getProgress());
    }
}
