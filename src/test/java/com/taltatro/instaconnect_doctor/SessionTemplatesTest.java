/*
 * Robolectric tests for the job-post template screens, run against the replacement servers' store
 * (Servers.store) with user 1 signed in. The first test walks the whole flow. It opens
 * PostTemplateActivity from the home menu, checks the listed row, opens it as a duplicate, deletes
 * it through a confirm dialog, then builds a new one in NewTemplateActivity past its checks. It
 * ends by seeing the list reload after a pause and resume. The other tests cover deleting rows
 * when one has no title, and a new-template form that survives a failing filter-file request and
 * comma-only text.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.SessionCreateTest.alertAfter;
import static com.taltatro.instaconnect_doctor.SessionCreateTest.clickButton;
import static com.taltatro.instaconnect_doctor.SessionCreateTest.failFilterFile;
import static com.taltatro.instaconnect_doctor.SessionCreateTest.pickIndustries;
import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.github.clans.fab.FloatingActionButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class SessionTemplatesTest {

    @Test
    public void templatesAreListedDeletedCreatedAndOpenTheForm() throws Exception {
        // signIn inserts an open login session for user 1 and stores the User, so every screen
        // below calls the servers as that user of its organisation.
        signIn(1);
        OrgSessionsActivity home = launch(OrgSessionsActivity.class);
        ViewGroup fab = home.findViewById(R.id.fabMenu);
        // The menu items are matched by their label text, not by id; only a FloatingActionButton
        // labelled "Templates" is clicked.
        for (int i = 0; i < fab.getChildCount(); i++) {
            View item = fab.getChildAt(i);
            if (item instanceof FloatingActionButton && "Templates".equals(((FloatingActionButton) item).getLabelText())) item.performClick();
        }
        // Home may start other screens before the templates one; the loop drops queued intents
        // until the next one names PostTemplateActivity. If none is queued,
        // peekNextStartedActivity returns null and the loop throws a NullPointerException.
        while (!PostTemplateActivity.class.getName().equals(shadowOf(home).peekNextStartedActivity().getComponent().getClassName())) {
            shadowOf(home).getNextStartedActivity(); // the permission requests of its start
        }
        // The controller is kept so the same activity can be paused and resumed at the end of the
        // test.
        ActivityController<PostTemplateActivity> controller = Robolectric.buildActivity(PostTemplateActivity.class, nextStarted(home, PostTemplateActivity.class)).setup();
        PostTemplateActivity templates = controller.get();
        ListView list = templates.findViewById(R.id.listView);
        // The list fills only after the server's reply; waitFor idles the main looper in 10 ms
        // steps until the count is 1.
        waitFor(() -> list.getCount() == 1);
        // texts joins each visible, non-empty TextView of the row in tree order, one per line, so
        // this string checks both the fields and their order.
        assertEquals("Accountant Walk-in\nHyderabad, Telangana, India\nDesignation : Accountant\nSkills : Tally,GST\n"
                + "Exp : 1 - 5 years\nSal Per Month : 20000 - 40000\n", texts(list.getChildAt(0)));
        // Tapping a row must start GoOnlineActivity as a duplicate, carrying the template as JSON
        // whose t_id is 1.
        shadowOf(list).performItemClick(0);
        Intent start = nextStarted(templates, GoOnlineActivity.class);
        assertTrue(start.getBooleanExtra("isDuplicate", false));
        assertEquals(1, new JSONObject(start.getStringExtra("json")).getInt("t_id"));

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertTrue(dialogText().contains("Are you sure want to delete?"));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Both the empty list and the shown noDataLabel are required before going on.
        waitFor(() -> list.getCount() == 0 && templates.findViewById(R.id.noDataLabel).getVisibility() == View.VISIBLE);
        // The store's table is checked too, so the delete must have reached the server, not only
        // the list.
        assertEquals(0, Servers.store.table("templates").length());

        // The create handler is called directly, with a null argument in place of the clicked
        // view.
        templates.createNewTemplate(null);
        NewTemplateActivity form = launch(NewTemplateActivity.class, nextStarted(templates, NewTemplateActivity.class));
        View save = saveButton(form);
        // The checks run in order: with no title only the title message shows, and once a title is
        // set the industry message comes next.
        assertEquals("Title can't be empty.", alertAfter(save));
        ((EditText) form.findViewById(R.id.titleEditText)).setText("Pharmacists");
        assertEquals("Industry can't be empty.", alertAfter(save));
        pickIndustries(form, "Healthcare and Hospital");
        ((EditText) form.findViewById(R.id.multiHeading2EditText)).setText("Pune|Nagpur|");
        ((EditText) form.findViewById(R.id.multiHeading3EditText)).setText("Pharmacist");
        form.findViewById(R.id.rbOnDemand).performClick();
        ((Spinner) form.findViewById(R.id.noticePeriodSpinner)).setSelection(3);
        save.performClick();
        // The form finishes only after the save succeeds, so the store can be read right after.
        waitFor(form::isFinishing);
        assertEquals("Template Created Successfully", ShadowToast.getTextOfLatestToast());
        JSONObject created = Servers.store.find("templates", "t_id", 1);
        // The saved fields are joined with "|" so one assertion shows them all; header8 and
        // header5 are -1 because the form never sets them.
        assertEquals("Pharmacists|Pune|Nagpur|Pharmacist|Healthcare and Hospital|ondemand|45|-1|-1", created.getString("title") + "|" + created.getString("header2")
                + "|" + created.getString("header3") + "|" + created.getString("header4") + "|" + created.getString("job_period") + "|" + created.getInt("notice_period")
                + "|" + created.getInt("header8") + "|" + created.getInt("header5"));

        // Pausing and resuming makes the list show the new template, with header2 kept as
        // "Pune|Nagpur" on its second line.
        controller.pause().resume();
        waitFor(() -> list.getCount() == 1 && texts(list.getChildAt(0)).startsWith("Pharmacists\nPune|Nagpur\n"));
    }

    @Test
    public void aTemplateWithoutTitleIsDeletedFromTheRowThatShowsIt() throws Exception {
        signIn(1);
        // A row with no title but header2 "Pune" is added beside the starting template.
        Servers.store.insert("templates", "t_id", new JSONObject().put("org_id", 1).put("user_id", 1).put("header2", "Pune"));
        // A copy of template 1 made through toString, with a title set, gives a third row without
        // changing the found object.
        Servers.store.insert("templates", "t_id", new JSONObject(Servers.store.find("templates", "t_id", 1).toString()).put("title", "Cashier Walk-in"));
        PostTemplateActivity templates = launch(PostTemplateActivity.class);
        ListView list = templates.findViewById(R.id.listView);
        // Three rows in all: the starting one and the two just inserted.
        waitFor(() -> list.getCount() == 3);
        // The top row is deleted each time; the ids, 3 then 2, show that the newest template is
        // listed first.
        for (int deleted : new int[] {3, 2}) {
            list.getChildAt(0).findViewById(R.id.delete).performClick();
            assertTrue(dialogText().contains("Are you sure want to delete?"));
            clickButton(DialogInterface.BUTTON_POSITIVE);
            // answered waits until no request is running or queued and the main looper is idle, so
            // the store holds the result of the delete.
            answered();
            assertNull(Servers.store.find("templates", "t_id", deleted));
            // Once row 3 is gone, the untitled row is on top, and its first shown text is its
            // header2.
            if (deleted == 3) assertTrue(texts(list.getChildAt(0)).startsWith("Pune\n"));
        }
        // Only the starting template is left.
        assertTrue(texts(list.getChildAt(0)).startsWith("Accountant Walk-in\n"));
    }

    @Test
    public void newTemplateFormOutlivesAFailedFilterFileAndCommasOnly() throws Exception {
        signIn(1);
        // After this, the filter file request is answered 404, which the log check below confirms
        // for education_v2.json.
        failFilterFile();
        NewTemplateActivity form = launch(NewTemplateActivity.class);
        ((EditText) form.findViewById(R.id.multiHeading1EditText)).setText(",,");
        ((EditText) form.findViewById(R.id.multiHeading3EditText)).setText(",,");
        // Waits for every reply, the failing one included, to be handled before checking the form.
        answered();
        assertTrue(Servers.LOG.contains("GET /education_v2.json -> 404"));
        // The form must still be open, so neither the 404 nor the comma-only fields closed the
        // screen.
        assertFalse(form.isFinishing());
    }

    /**
     * Finds the save button by its shown text under the content root; get(0) throws
     * IndexOutOfBoundsException if no view has that text.
     */
    private static View saveButton(NewTemplateActivity form) {
        ViewGroup content = form.findViewById(android.R.id.content);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        content.findViewsWithText(found, "Save template", View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
