/*
 * Robolectric tests of the FAQ and contact-us screens, run after Host.setUp starts the stub server
 * and a merchant signs in through it. The FAQ test reads the same JSON the stub server serves and
 * compares it row by row with the list the screen binds. The contact test checks two cases: an
 * empty form is refused with a toast and sends nothing, while a filled one reaches the server with
 * the signed-in mobile number and closes the screen.
 */
package com.jalratix.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Sign-in runs through the stub server and saves the user details, so the contact form has
        // a mobile number to send; it needs the server that Host.setUp creates.
        Host.signIn("91", "9876543210");
    }

    @Test
    public void faqListsTheServersQuestions() throws Exception {
        // The expected entries come from the stub's own data file rather than being typed here, so
        // the test follows whatever that file holds.
        JSONArray faq = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/merchants.json")), "UTF-8"))
                .getJSONArray("faq");
        FAQHelpActivity help = Host.launch(FAQHelpActivity.class, null);
        RecyclerView list = help.findViewById(R.id.faq_list);
        assertEquals(faq.length(), list.getAdapter().getItemCount());
        for (int i = 0; i < faq.length(); i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
            // this loop needs every FAQ row to fit on the Robolectric screen.
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(faq.getJSONObject(i).getString("Question"), ((TextView) item.findViewById(R.id.question_tv)).getText().toString());
            assertEquals(faq.getJSONObject(i).getString("Answer"), ((TextView) item.findViewById(R.id.answer_tv)).getText().toString());
        }
    }

    @Test
    public void contactUsSendsFeedback() throws Exception {
        ContactUsActivity contact = Host.launch(ContactUsActivity.class, null);
        // Counting before the first click proves that the empty form sent nothing, whatever the
        // sign-in already recorded.
        int before = Host.sServer.contactMessages().size();
        contact.findViewById(R.id.action_done).performClick();
        // Host runs each AsyncTask's background part at execute(), so idling the main looper is
        // enough to deliver any reply before the toast is read.
        Host.idle();
        assertEquals(contact.getString(R.string.please_enter_your_feedback), ShadowToast.getTextOfLatestToast());
        assertEquals(before, Host.sServer.contactMessages().size());
        ((EditText) contact.findViewById(R.id.feedback_etv)).setText("The reader beeps twice");
        contact.findViewById(R.id.action_done).performClick();
        Host.idle();
        List<JSONObject> messages = Host.sServer.contactMessages();
        JSONObject last = messages.get(messages.size() - 1);
        assertEquals("The reader beeps twice", last.getString("Description"));
        // The mobile number is never typed into the form; it must come from the user details that
        // signIn saved.
        assertEquals("9876543210", last.getString("Mobile"));
        assertEquals(contact.getString(R.string.thanks_for_contac_us), ShadowToast.getTextOfLatestToast());
        // A successful send both shows the thank-you toast and finishes the screen.
        assertTrue(contact.isFinishing());
    }
}
