package com.quavelor.iris.fullwave;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.quavelor.iris.fullwave.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host, Robolectric, the way a user does; not a test, it runs only when
 * named: mvn -B test -Dtest=Start [-Dkml=examples/survey.kml] [-Dfix=48.8584,2.2945]
 * It starts the map stand-in, grants the location permissions, gives the GPS the fix and the
 * device a compass, starts MainActivity (with a VIEW intent on the KML, as another app would),
 * prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Process server = Host.startMapServer();
        try {
            Host.device();
            String fix = System.getProperty("fix", "");
            if (!fix.isEmpty())
                Host.lastFix(Double.parseDouble(fix.split(",")[0]), Double.parseDouble(fix.split(",")[1]));
            Intent intent = new Intent(Host.app(), MainActivity.class);
            String kml = System.getProperty("kml", "");
            if (!kml.isEmpty())
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(kml).getAbsoluteFile()));
            MainActivity activity = Host.launch(intent);

            if (!kml.isEmpty()) {
                Host.waitLoaded(activity);
                Host.waitForMap(activity);
            }

            System.out.println("file: " + ((TextView) activity.findViewById(R.id.filePath)).getText());
            System.out.println("Fullwaver electrodes (#, label, X, Y, Z, coordinates):");
            System.out.print(Host.rows((ListView) activity.findViewById(R.id.vTab)));
            System.out.println("Current electrodes (#, label, X, Y, Z, coordinates):");
            System.out.print(Host.rows((ListView) activity.findViewById(R.id.inTab)));
            if (activity.getFile() != null && activity.getFile().isFile()) {
                for (File tile : Host.tiles(activity.getFile())) {
                    BitmapFactory.Options size = new BitmapFactory.Options();
                    size.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(tile.getPath(), size);
                    System.out.println("map tile: " + tile.getParentFile().getName() + "/" + tile.getName() + " " + size.outWidth + "x" + size.outHeight);
                }
            }
            File png = new File("target/screen.png");
            Host.screenshot(activity, png);
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            if (server != null)
                server.destroy();
        }
    }
}
