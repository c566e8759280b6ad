package com.brilaRia.aghanimasnawa;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    /**
     * A manager's CANCEL sets the loader's state from the main thread while load runs on the
     * worker; here it lands as the file is opened, and the load must stop without a playlist.
     */
    @Test
    public void loadCancelledMidwayStopsWithoutAPlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist("p1", "Saved");
        playlist.tracks.add(new AudioItem("One", "First", "http://localhost:8000/one.mp3", "audio/mpeg"));
        // Saved with a separate loader first, so the file exists and only the cancel can stop the
        // load.
        new Playlist.PlaylistLoader(playlist).save(app, "saved.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // openFileInput is the hook for setting the state at a point inside load, after it has
        // started.
        ContextWrapper cancelling = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // Set directly, as the manager's CANCEL sets it from the main thread.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                return super.openFileInput(name);
            }
        };
        loader.load(cancelling, "saved.json");
        assertTrue(loader.isCancelled());
        // After a cancelled load there is nothing to read.
        assertNull(loader.read(app));
    }
}
