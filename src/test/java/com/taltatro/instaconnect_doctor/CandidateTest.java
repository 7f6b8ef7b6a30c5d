/*
 * Exercises the candidate screens against the stub server store: the park dialog, the general
 * profile, the parked-user detail, the parked-users list and the files upload screen. Each test
 * signs in as user 1, drives clicks on real views and calls `answered()` after actions that reach
 * the server. It then checks both the views and the rows in `Servers.store`. Helpers navigate from
 * the session screen to a parked user, and check that the document viewer loads the same bytes as
 * the file on disk. They also force a layout pass so list children exist, and click views by their
 * label.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.SessionQueueTest.assertShows;
import static com.taltatro.instaconnect_doctor.SessionQueueTest.button;
import static com.taltatro.instaconnect_doctor.SessionQueueTest.item;
import static com.taltatro.instaconnect_doctor.SessionQueueTest.open;
import static com.taltatro.instaconnect_doctor.SessionQueueTest.queue;
import static com.taltatro.instaconnect_doctor.SessionQueueTest.row;
import static com.taltatro.instaconnect_doctor.SessionQueueTest.text;
import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class CandidateTest {

    @Test
    public void completeOpensParkDialogWhichNeedsAStarThenParks() throws Exception {
        signIn(1);
        CurrentSessionActivity session = open(1);
        row(session, 0).findViewById(R.id.completeButton).performClick();
        ParkDialogActivity park = launch(ParkDialogActivity.class, nextStarted(session, ParkDialogActivity.class));
        answered();
        assertEquals("Inform PRIYA SHARMA", text(park, R.id.informUserLabelText));
        // Parking with no star rating shows an alert and leaves the dialog open.
        click(park, "Park");
        assertShows("Please rate between 1 to 5.");
        button(AlertDialog.BUTTON_POSITIVE);

        ((RatingBar) park.findViewById(R.id.ratingBar)).setRating(4);
        ((AbsListView) park.findViewById(R.id.statusGridView)).performItemClick(null, 1, 0);
        ((EditText) park.findViewById(R.id.commentsEditText)).setText("Good SQL; second round.");
        ((EditText) park.findViewById(R.id.documentsEditText)).setText("Degree certificate");
        click(park, "Park");
        answered();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertTrue(park.isFinishing());
        JSONObject parked = Servers.store.find("parked_users", "queue_id", 1);
        // Parking writes a `parked_users` row with the rating, the comments and `inform_user`
        // true. It also ends queue row 1, marks it parked and stores the documents text as
        // `document_ask_comments`.
        assertEquals("On Hold 4 Good SQL; second round. true", parked.getString("status") + " " + parked.getInt("internal_rating") + " "
                + parked.getString("comments") + " " + parked.getBoolean("inform_user"));
        assertEquals("end true Degree certificate", queue(1).getString("status") + " " + queue(1).getBoolean("is_parked") + " "
                + queue(1).getString("document_ask_comments"));
    }

    @Test
    public void profileOfQueueRowShowsDetailsAndOpensCv() throws Exception {
        signIn(1);
        CurrentSessionActivity session = open(1);
        session.listView.performItemClick(row(session, 0), 0, 0);
        GeneralProfileActivity profile = launch(GeneralProfileActivity.class, nextStarted(session, GeneralProfileActivity.class));
        answered();
        String shown = texts(profile.getWindow().getDecorView());
        // Each fragment must appear somewhere in the profile's text; the skills list keeps its
        // trailing ", " and the notice period is shown as "30 (days)".
        for (String part : new String[] {"Priya Sharma", "Female", "Java, Spring Boot, SQL, ", "30 (days)", "B.Tech", "4 Yr(s)", "45000 /mo",
                "Infosys", "Software Engineer", "2020/7", "India", "VIT Vellore", "Computer Science", "2020/5", "60"}) {
            assertTrue(part + " in\n" + shown, shown.contains(part));
        }
        profile.findViewById(R.id.viewCV).performClick();
        answered();
        assertOpensStoredFile(profile, "cv_101.pdf", "stubs/server/s3/instaconnect/profile/cv_101.pdf");

        // A current job's end date may come as null.
        Servers.store.find("candidates", "user_id", 102).getJSONObject("user_detail").getJSONArray("employment_records")
                .getJSONObject(0).put("end_date", JSONObject.NULL);
        Intent other = new Intent(RuntimeEnvironment.getApplication(), GeneralProfileActivity.class).putExtra("userId", 102);
        GeneralProfileActivity withoutCv = launch(GeneralProfileActivity.class, other);
        answered();
        assertTrue(texts(withoutCv.getWindow().getDecorView()).contains("Pune University"));
        withoutCv.findViewById(R.id.viewCV).performClick();
        answered();
        // Candidate 102 has no CV, so the button shows a message instead of opening the viewer.
        assertShows("CV not available.");
    }

    @Test
    public void parkedUserShowsDocumentsCvProfileAndUnparks() throws Exception {
        signIn(1);
        // 21 extra documents on queue 4, plus the one already stored, make 22: the first page
        // shows 20 and scrolling loads the remaining 2.
        for (int i = 0; i < 21; i++) {
            Servers.store.insert("documents", "document_id", new JSONObject().put("live_id", 1).put("queue_id", 4).put("user_id", 104)
                    .put("document_name", "page_" + i + ".jpg").put("bucket", "instaconnect").put("s3_key", "chat/919100000104/page_" + i + ".jpg"));
        }
        ParkedUserActivity parked = openParked();
        assertEquals("Karan Singh", text(parked, R.id.username));
        // The status line joins a star, the rating, a separator and the status.
        assertEquals("\u2605 4  \u25AA\uFE0E  Status: Shortlisted", text(parked, R.id.status));
        assertEquals("Comments: Strong Spring Boot skills; second round with the tech lead.", text(parked, R.id.comments));
        AbsListView documents = parked.findViewById(R.id.gridView);
        layout(documents);
        assertEquals(20, documents.getCount());
        assertEquals("karan_singh_certificate.pdf", ((TextView) documents.getChildAt(0).findViewById(R.id.documentName)).getText());
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(documents, "mOnScrollListener")).onScrollStateChanged(documents, 0);
        answered();
        assertEquals(22, documents.getCount());

        documents.performItemClick(documents.getChildAt(0), 0, 0);
        answered();
        assertOpensStoredFile(parked, "karan_singh_certificate.pdf", "stubs/server/s3/instaconnect/chat/919100000104/karan_singh_certificate.pdf");
        parked.findViewById(R.id.viewCV).performClick();
        answered();
        assertOpensStoredFile(parked, "cv_104.pdf", "stubs/server/s3/instaconnect/profile/cv_104.pdf");
        parked.findViewById(R.id.viewProfile).performClick();
        assertEquals(104, nextStarted(parked, GeneralProfileActivity.class).getIntExtra("userId", 0));

        // Unparking asks for confirmation. It then marks the `parked_users` row inactive, clears
        // `is_parked` on queue 4 and finishes the screen.
        parked.findViewById(R.id.unParkButton).performClick();
        assertShows("Are you sure want to unpark this candidate.");
        button(AlertDialog.BUTTON_POSITIVE);
        answered();
        assertEquals("User unparked successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(parked.isFinishing());
        assertFalse(Servers.store.find("parked_users", "park_id", 1).getBoolean("active"));
        assertFalse(queue(4).getBoolean("is_parked"));
    }

    @Test
    public void parkedUsersListFiltersEditsUnparksPagesAndRefreshesOnReturn() throws Exception {
        signIn(1);
        ActivityController<ParkedUserListActivity> controller = Robolectric.buildActivity(ParkedUserListActivity.class).setup();
        ParkedUserListActivity list = controller.get();
        answered();
        AbsListView rows = list.findViewById(R.id.listView);
        layout(rows);
        String row = texts(rows.getChildAt(0));
        assertTrue(row, row.startsWith("Karan Singh\n(Java Developers Walk-in)\nDesignation : Software Engineer\n") && row.contains("By : Ravi User\nShortlisted"));

        // `item(2)` picks the third status in the Update Status dialog, and it is stored as
        // "Rejected".
        rows.getChildAt(0).findViewById(R.id.editStatus).performClick();
        assertShows("Update Status");
        item(2);
        button(AlertDialog.BUTTON_POSITIVE);
        answered();
        assertEquals("Rejected", Servers.store.find("parked_users", "park_id", 1).getString("status"));

        list.findViewById(R.id.filter).performClick();
        AbsListView statuses = list.findViewById(R.id.gridView);
        // Filtering by status position 2 leaves no rows. Clicking the same position again and
        // re-applying brings the Rejected row back.
        statuses.performItemClick(null, 2, 0);
        list.findViewById(R.id.applyFilter).performClick();
        answered();
        assertEquals(0, rows.getCount());
        statuses.performItemClick(null, 2, 0);
        list.findViewById(R.id.applyFilter).performClick();
        answered();
        layout(rows);
        assertTrue(texts(rows.getChildAt(0)).contains("Rejected"));

        // Unparking from a list row removes it and marks the store row inactive.
        rows.getChildAt(0).findViewById(R.id.unParkButton).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        answered();
        assertEquals(0, rows.getCount());
        assertFalse(Servers.store.find("parked_users", "park_id", 1).getBoolean("active"));

        // 21 more active rows make a first page of 20 after re-applying, and an idle scroll adds
        // the 21st.
        for (int i = 0; i < 21; i++) {
            Servers.store.insert("parked_users", "park_id", new JSONObject().put("live_id", 1).put("queue_id", 1).put("user_id", 101)
                    .put("parked_by", 1).put("status", "Selected").put("active", true).put("created_datetime", "2026-01-01 10:00:00"));
        }
        list.findViewById(R.id.applyFilter).performClick();
        answered();
        assertEquals(20, rows.getCount());
        layout(rows);
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(rows, "mOnScrollListener")).onScrollStateChanged(rows, 0);
        answered();
        assertEquals(21, rows.getCount());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        nextStarted(list, ParkedUserActivity.class);
        // Coming back to the list reloads it from the first page, so it drops from 21 rows back to
        // 20.
        controller.pause().stop().restart().start().resume();
        answered();
        assertEquals(20, rows.getCount());
    }

    @Test
    public void statusEditWithNoStatusesListedChangesNothing() throws Exception {
        signIn(1);
        // With the `standard_comments` table removed, the status dialog has nothing to choose, so
        // OK leaves the status as it was.
        Servers.store.tables.remove("standard_comments");
        ParkedUserListActivity list = launch(ParkedUserListActivity.class);
        answered();
        AbsListView rows = list.findViewById(R.id.listView);
        layout(rows);
        rows.getChildAt(0).findViewById(R.id.editStatus).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        answered();
        assertEquals("Shortlisted", Servers.store.find("parked_users", "park_id", 1).getString("status"));
    }

    @Test
    public void filesScreenUploadsPickedFileAndListsIt() throws Exception {
        signIn(1);
        CurrentSessionActivity session = open(1);
        shadowOf(session).clickMenuItem(R.id.action_upload_file);
        FilesListActivity files = launch(FilesListActivity.class, nextStarted(session, FilesListActivity.class));
        answered();
        assertEquals(View.VISIBLE, files.findViewById(R.id.noDataLabel).getVisibility());

        files.findViewById(R.id.uploadButton).performClick();
        // Without the storage permission, the first upload click only requests it; the second
        // click, after granting, starts the content chooser.
        assertTrue(shadowOf(files).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        files.findViewById(R.id.uploadButton).performClick();
        Intent chooser = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        File picked = new File(files.getCacheDir(), "offer_letter.pdf");
        Files.write(picked.toPath(), "%PDF-1.4 offer".getBytes());
        shadowOf(files).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Waits until the stub server holds an `sms_files` row before letting the screen handle
        // the reply.
        waitFor(() -> Servers.store.tables.optJSONArray("sms_files").length() > 0);
        answered();
        assertEquals("File uploaded successfully", ShadowToast.getTextOfLatestToast());
        String name = Servers.store.find("sms_files", "live_id", 1).getString("file_name");
        // The stored name is "File_", a "0." fraction with digits, "_" and the picked file's name.
        assertTrue(name, name.matches("File_0\\.\\d+_offer_letter\\.pdf"));
        AbsListView list = files.findViewById(R.id.listView);
        layout(list);
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.fileName)).getText().toString());
        assertEquals(View.GONE, files.findViewById(R.id.noDataLabel).getVisibility());
        // The uploaded bytes are served back from the "sms/" prefix of the "instaconnect" bucket.
        try (InputStream in = new URL(System.getProperty("app.s3_url") + "/instaconnect/sms/" + name).openStream()) {
            assertArrayEquals("%PDF-1.4 offer".getBytes(), in.readAllBytes());
        }
    }

    // The parked row of session 1 opened from the session screen, as the user taps it.
    static ParkedUserActivity openParked() {
        CurrentSessionActivity session = open(1);
        // The parked card switches the session list to parked rows, so row 0 is then a parked
        // user.
        session.findViewById(R.id.parkedCard).performClick();
        answered();
        session.listView.performItemClick(row(session, 0), 0, 0);
        answered();
        ParkedUserActivity parked = launch(ParkedUserActivity.class, nextStarted(session, ParkedUserActivity.class));
        answered();
        return parked;
    }

    // The screen started the document viewer for the file, and the viewer loads what S3 serves: the stored file.
    static void assertOpensStoredFile(Activity screen, String name, String stored) throws Exception {
        Intent intent = nextStarted(screen, WebViewActivity.class);
        assertEquals(name, intent.getStringExtra("NAME"));
        WebViewActivity viewer = launch(WebViewActivity.class, intent);
        // The viewer shows the file name as its title and loads a URL whose bytes must equal the
        // stored file under `stubs/server`.
        assertEquals(name, viewer.getSupportActionBar().getTitle());
        String url = shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(Paths.get(stored)), in.readAllBytes());
        }
    }

    static void layout(View view) {
        // Without a measure and layout pass, `getChildAt` returns `null`. The 20000 px height
        // makes room for every row a test reads.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    static void click(Activity screen, String label) {
        clickIn(screen.getWindow().getDecorView(), label);
    }

    private static boolean clickIn(View view, String label) {
        // Depth-first search for a `TextView` whose text equals the label exactly. If
        // `performClick` returns false, the search goes on through later views.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickIn(((ViewGroup) view).getChildAt(i), label)) return true;
        }
        return false;
    }
}
