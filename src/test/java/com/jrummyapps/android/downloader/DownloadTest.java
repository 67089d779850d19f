package com.jrummyapps.android.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.downloader.dialogs.ManageDownloadDialog;
import com.jrummyapps.android.downloader.events.DownloadError;
import com.jrummyapps.android.downloader.events.DownloadFinished;
import com.jrummyapps.android.downloader.events.DownloadUpdate;
import com.jrummyapps.android.widget.numberprogressbar.NumberProgressBar;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

  private static final int SIZE = 200_000;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
  private HttpServer server;
  private String base;

  @Subscribe
  public void on(DownloadUpdate event) {
    events.add(event);
  }

  @Subscribe
  public void on(DownloadFinished event) {
    events.add(event);
  }

  @Subscribe
  public void on(DownloadError event) {
    events.add(event);
  }

  @Before
  public void setUp() throws Exception {
    App.init(RuntimeEnvironment.getApplication());
    EventBus.getDefault().register(this);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/font.ttf", exchange -> {
      exchange.sendResponseHeaders(200, SIZE);
      try (OutputStream out = exchange.getResponseBody()) {
        for (int i = 0; i < SIZE / 1000; i++) {
          out.write(new byte[1000]);
          if (exchange.getRequestURI().getQuery() != null) {
            out.flush();
            Thread.sleep(20);
          }
        }
      } catch (Exception ignored) {
        // the client went away
      }
    });
    server.createContext("/missing.ttf", exchange -> {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    EventBus.getDefault().unregister(this);
    server.stop(0);
  }

  private Object next() throws InterruptedException {
    Object event = events.poll(20, TimeUnit.SECONDS);
    if (event == null) throw new AssertionError("no event");
    return event;
  }

  private Object last() throws InterruptedException {
    Object event;
    do {
      event = next();
    } while (event instanceof DownloadUpdate);
    return event;
  }

  private Download download(String path) {
    return new Download.Builder(base + path).setName("A font").setDestination(new File(folder.getRoot(), "a.ttf"))
        .setFilename("a.ttf").setShouldRedownload(true).build();
  }

  @Test
  public void downloadLandsInItsDestination() throws Exception {
    Download download = download("/font.ttf");
    download.request().setNotificationVisibility(2).build().start(App.getContext());
    assertTrue(next() instanceof DownloadUpdate);
    DownloadFinished finished = (DownloadFinished) last();
    assertEquals(download.getId(), finished.download.getId());
    assertEquals(SIZE, finished.download.getDestinationFile().length());
    assertEquals(100, download.getProgress());
    assertFalse(download.isRunning());

    // An existing file is kept when it need not be downloaded again.
    Download again = new Download.Builder(base + "/missing.ttf").setDestination(folder.getRoot()).setFilename("a.ttf").build();
    again.request().build().start(App.getContext());
    assertEquals(new File(folder.getRoot(), "a.ttf"), ((DownloadFinished) last()).download.getDestinationFile());
  }

  @Test
  public void missingFilePostsDownloadError() throws Exception {
    Download download = download("/missing.ttf");
    download.request().build().start(App.getContext());
    DownloadError error = (DownloadError) last();
    assertEquals(404, error.download.getError());
    assertFalse(download.getDestinationFile().exists());
  }

  @Test
  public void cancelStopsIt() throws Exception {
    Download download = download("/font.ttf?slow");
    download.request().build().start(App.getContext());
    assertTrue(next() instanceof DownloadUpdate);
    download.cancel();
    assertTrue(last() instanceof DownloadError);
    assertEquals(-1, download.getError());
    assertFalse(download.getDestinationFile().exists());
  }

  @Test
  public void manageDownloadDialogFollowsTheDownload() throws Exception {
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    Download download = download("/font.ttf");
    ManageDownloadDialog.newInstance(download).show(activity.getFragmentManager(), "manage");
    shadowOf(Looper.getMainLooper()).idle();
    androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
        ((ManageDownloadDialog) activity.getFragmentManager().findFragmentByTag("manage")).getDialog();
    assertEquals("a.ttf", ((TextView) dialog.findViewById(R.id.file)).getText().toString());
    assertEquals("A font", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
    assertEquals("127.0.0.1", ((TextView) dialog.findViewById(R.id.source)).getText().toString());
    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Stop", button.getText().toString());

    download.totalBytes = 1000;
    download.downloadedBytes = 400;
    EventBus.getDefault().post(new DownloadUpdate(download));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(40, ((NumberProgressBar) dialog.findViewById(R.id.progress)).getProgress());
    assertEquals(download.getDownloadAmount(), ((TextView) dialog.findViewById(R.id.downloaded)).getText().toString());

    download.request().build().start(activity);
    last();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Open", button.getText().toString());

    // A queued download has no file to open yet.
    ManageDownloadDialog.newInstance(new Download.Builder(base + "/font.ttf").build()).show(activity.getFragmentManager(), "queued");
    shadowOf(Looper.getMainLooper()).idle();
    ((androidx.appcompat.app.AlertDialog) ((ManageDownloadDialog) activity.getFragmentManager().findFragmentByTag("queued"))
        .getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
