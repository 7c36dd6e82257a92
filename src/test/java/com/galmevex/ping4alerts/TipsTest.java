/*
 * Every test starts AlertsServer and points the app at localhost through debug preferences.
 * SendTipActivity receives an AlertInfo in the "AlertDetails" extra. Sending works off the main
 * thread, so awaitDialog polls until a dialog shows, and the server's tips() list is then checked
 * for the sent parameters and attachment bytes. The saved-items test writes SavedItem rows
 * straight into MainActivity's helper DAO, then goes from the list through search and detail to
 * delete.
 */
package com.galmevex.ping4alerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.data.AgencyInfo;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.AnonymousTipInfo;
import com.galmevex.ping4alerts.data.SavedItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AlertsServer;

/** Anonymous tips (SendTipActivity) and the saved tips they leave (SavedItemsActivity, SavedItemDetailActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TipsTest {

    private Application app;
    private AlertsServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AlertsServer.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enable_debug_settings", true).putString("serverIP", "localhost").commit();
    }

    private static AlertInfo alert() {
        AlertInfo alert = new AlertInfo();
        alert.setTitle("Bridge fire");
        alert.setBody("Smoke over the river bridge.");
        // end_at is in epoch seconds: current milliseconds divided by 1000, plus 3600, ends the
        // alert one hour from now.
        alert.setEnd_at(System.currentTimeMillis() / 1000 + 3600);
        AgencyInfo agency = new AgencyInfo();
        agency.setName("City Fire");
        alert.setAgency(agency);
        AnonymousTipInfo tips = new AnonymousTipInfo();
        tips.setAllow(true);
        tips.setEmail("tips@company.example");
        alert.setAnonymous_tips(tips);
        return alert;
    }

    private SendTipActivity openTip() {
        Intent intent = new Intent(app, SendTipActivity.class).putExtra("AlertDetails", alert());
        return Robolectric.buildActivity(SendTipActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the send task's dialog replaces the progress dialog. */
    private static AlertDialog awaitDialog() throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds. Each round idles the main looper, so the
        // task's result posted there can show its dialog.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) return dialog;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog after sending");
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void tipIsSentAndSaved() throws Exception {
        SendTipActivity activity = openTip();
        assertEquals("Bridge fire", ((TextView) activity.findViewById(R.id.lblTitle)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.lblExpDate)).getText().toString().startsWith("Expires: "));
        assertEquals("Smoke over the river bridge.", ((TextView) activity.findViewById(R.id.lblDealText)).getText().toString());
        ((EditText) activity.findViewById(R.id.txtMsg)).setText("A car is burning.");
        activity.findViewById(R.id.sendSave_button).performClick();

        assertEquals("Mail Successfully Sent", title(awaitDialog()));
        // Takes the newest tip, so tips recorded earlier do not affect the asserts.
        AlertsServer.Tip tip = server.tips().get(server.tips().size() - 1);
        assertEquals("A car is burning.", tip.params.get("MSG"));
        assertEquals("tips@company.example", tip.params.get("TOADR"));
        // The subject joins the alert title and body with ";;".
        assertEquals("Bridge fire;;Smoke over the river bridge.", tip.params.get("SUBJ"));
        // No attachment is picked, so the upload carries no file part.
        assertNull(tip.attachment);
        List<SavedItem> saved = MainActivity.getHelper().getSavedItemDao().queryForAll();
        assertEquals(1, saved.size());
        assertEquals("Bridge fire", saved.get(0).getTitle());
        assertEquals("City Fire", saved.get(0).getSubTitle());
        // Sending also saves a copy: its file must be non-empty and its time within the last
        // minute.
        assertTrue(new File(saved.get(0).getFile()).length() > 0);
        assertTrue(System.currentTimeMillis() - saved.get(0).getTimeSaved() < 60000);
    }

    @Test
    public void pictureFromTheGalleryIsUploadedAsAFilePart() throws Exception {
        SendTipActivity activity = openTip();
        File picture = new File(app.getCacheDir(), "picked.jpg");
        // A real 40 by 30 JPEG in the cache directory gives the activity a picture it can read
        // back.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.findViewById(R.id.btnAttach).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_picture_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Feeds the file URI back as the picker's result, as if the user had chosen it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(((TextView) activity.findViewById(R.id.lblFilePath)).getText().toString().endsWith(".jpg"));
        activity.findViewById(R.id.sendSave_button).performClick();

        assertEquals("Mail Successfully Sent", title(awaitDialog()));
        AlertsServer.Tip tip = server.tips().get(server.tips().size() - 1);
        assertTrue(tip.params.get("ATT").endsWith(".jpg"));
        // The uploaded bytes must equal the file exactly, so the picture is sent unchanged.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), tip.attachment);
    }

    @Test
    public void typedTipAndAttachmentOutliveRecreation() throws Exception {
        File picture = new File(app.getCacheDir(), "kept.jpg");
        // Three raw bytes, not an image: the test only follows the attachment through recreation.
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        ActivityController<SendTipActivity> controller = Robolectric.buildActivity(SendTipActivity.class,
                new Intent(app, SendTipActivity.class).putExtra("AlertDetails", alert())).setup();
        ((EditText) controller.get().findViewById(R.id.txtMsg)).setText("A car is burning.");
        controller.get().findViewById(R.id.btnAttach).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_picture_btn).performClick();
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // recreate destroys the activity and builds a new one from saved state. Both the typed
        // message and the chosen file must carry over.
        SendTipActivity activity = controller.recreate().get();
        assertEquals("A car is burning.", ((EditText) activity.findViewById(R.id.txtMsg)).getText().toString());
        activity.findViewById(R.id.sendSave_button).performClick();

        assertEquals("Mail Successfully Sent", title(awaitDialog()));
        AlertsServer.Tip tip = server.tips().get(server.tips().size() - 1);
        assertEquals("A car is burning.", tip.params.get("MSG"));
        assertArrayEquals(new byte[] {1, 2, 3}, tip.attachment);
    }

    @Test
    public void emptyTipAndNoNetworkAreRefused() throws Exception {
        int tips = server.tips().size();
        SendTipActivity activity = openTip();
        // An empty message shows the no-tip dialog instead of sending.
        activity.findViewById(R.id.sendSave_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_atip_title), title(ShadowAlertDialog.getLatestAlertDialog()));

        ((EditText) activity.findViewById(R.id.txtMsg)).setText("A car is burning.");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the send stops at a toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.sendSave_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(tips, server.tips().size());
    }

    @Test
    public void savedTipsAreListedFilteredShownAndDeleted() throws Exception {
        File image = new File(app.getCacheDir(), "C1_1_2.jpg");
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc6633);
        try (OutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SavedItem fire = new SavedItem();
        fire.setTitle("Bridge fire");
        fire.setSubTitle("City Fire");
        fire.setFile(image.getPath());
        // Saved 120000 ms, that is two minutes, before now. This row is listed first and its time
        // text starts with "2 min. ago, ".
        fire.setTimeSaved(System.currentTimeMillis() - 120000);
        SavedItem flood = new SavedItem();
        flood.setTitle("Flood warning");
        flood.setSubTitle("County Water");
        flood.setFile(image.getPath());
        flood.setTimeSaved(System.currentTimeMillis() - 60000);
        MainActivity.getHelper().getSavedItemDao().create(fire);
        MainActivity.getHelper().getSavedItemDao().create(flood);

        // Android's clock under Robolectric starts in 1970: set it to now, as on a phone.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        SavedItemsActivity list = Robolectric.buildActivity(SavedItemsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = list.findViewById(R.id.listView);
        // Both rows inserted above are listed.
        assertEquals(2, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Bridge fire", ((TextView) row.findViewById(R.id.saved_txt_title)).getText().toString());
        assertEquals("City Fire", ((TextView) row.findViewById(R.id.saved_txt_subtitle)).getText().toString());
        String time = ((TextView) row.findViewById(R.id.saved_txt_time_saved)).getText().toString();
        assertTrue(time, time.startsWith("2 min. ago, "));

        Toolbar toolbar = list.findViewById(androidx.appcompat.R.id.action_bar);
        // The search view must be expanded before setQuery. With submit false, the list is
        // filtered as the text changes, leaving only the flood row.
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("Flood", false);
        assertEquals(1, listView.getAdapter().getCount());
        View floodRow = listView.getAdapter().getView(0, null, listView);
        // Clicks row 0 of the filtered list, which starts the detail activity for the flood item.
        listView.performItemClick(floodRow, 0, listView.getAdapter().getItemId(0));

        Intent shown = shadowOf(list).getNextStartedActivity();
        SavedItemDetailActivity detail = Robolectric.buildActivity(SavedItemDetailActivity.class, shown).setup().get();
        // The image file was decoded, so the detail view has a drawable.
        assertNotNull(((ImageView) detail.findViewById(R.id.saved_item_image)).getDrawable());
        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed delete finish before the database is queried.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        List<SavedItem> left = MainActivity.getHelper().getSavedItemDao().queryForAll();
        // Only the flood item was deleted, so the fire item remains.
        assertEquals(1, left.size());
        assertEquals("Bridge fire", left.get(0).getTitle());
    }
}
