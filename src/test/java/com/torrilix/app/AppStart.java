/*
 * Runs the whole app once against a local affirmations API server set up as its proxy. It pumps
 * the main looper until at least one affirmation is stored, then prints the reader's title, date
 * and progress and draws the window's decor view into a PNG. The server is stopped in a finally
 * block, so a failed launch, wait or write still shuts it down.
 */
package com.torrilix.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import affirmationsapi.AffirmationApiServer;

/**
 * Starts the affirmations API stand-in and the app as a phone would, prints what the reader shows
 * and saves target/reader.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AffirmationApiServer api = new AffirmationApiServer(AffirmationApiServer.DATA).useAsProxy();
        try {
            Activity reader = Phone.launchApp();
            // idleUntil gives up after ten seconds and returns false, which is ignored here, so a
            // slow download still prints whatever the views hold by then.
            Phone.idleUntil(() -> AffirmationDBManager.getInstance().getDownloadedChapterCount(reader) > 0);
            // The extra second of looper time lets delayed UI work finish before the views are
            // read.
            Phone.idleFor(1000);
            ProgressBar progress = reader.findViewById(R.id.progressRead);
            System.out.println("Affirmation: " + ((TextView) reader.findViewById(R.id.txtTitle)).getText());
            System.out.println("Date:        " + ((TextView) reader.findViewById(R.id.txtTodayDate)).getText());
            System.out.println("Progress:    " + progress.getProgress() + " of " + progress.getMax());

            View screen = reader.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the view must already have been
            // measured and laid out by the launch.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and opening the stream throws if no
            // target directory exists there.
            try (FileOutputStream png = new FileOutputStream("target/reader.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screen:      target/reader.png");
        } finally {
            api.stop();
        }
    }
}
