package com.lorvetia.radiant.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvetia.radiant.android.Adapters.AdapterQuestion;
import com.lorvetia.radiant.shared.Question;
import com.lorvetia.radiant.shared.SeriesImage;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** T2: take a test opened on the dashboard; linked questions; the results e-mail. */
@RunWith(RobolectricTestRunner.class)
public class QuestionScreensTest {

	/**
	 * Phone layout: each question opens on its own screen. Answering Q1 unlocks its linked
	 * question, which comes next; when all are answered the results go to the test's own return
	 * address (not a fixed one).
	 */
	@org.junit.Test
	public void answersATestAndMailsTheResultsToItsReturnAddress() {
		Question q1 = Teaching.question("q1", "Which lobe?", 0, null, "Upper", "Middle", "Lower");
		q1.addQuestion(Teaching.question("q1a", "Why?", 3, null));
		Teaching.test("t1", "Chest quiz", "teacher@example.com", q1,
				Teaching.question("q2", "Which signs?", 1, null, "Air bronchogram", "Effusion", "Mass"));
		QuestionListActivity list = Teaching.open(Teaching.dashboard(), 3, R.id.lstTests, QuestionListActivity.class);
		assertEquals("Chest quiz", list.getTitle().toString());
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		assertEquals(3, lv.getCount());
		assertFalse("the linked question starts locked", lv.getAdapter().getView(1, null, lv).isEnabled());

		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		QuestionDetailActivity d = answer(list, "q1");
		d.findViewById(R.id.btnSaveAnswer).performClick();
		assertFalse("Save with no row checked keeps the question open", d.isFinishing());
		ListView options = (ListView) d.findViewById(R.id.lstAnswerOptions);
		options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
		save(list, d);

		d = answer(list, "q1a");
		((EditText) d.findViewById(R.id.txtTypeAnswer)).setText("Fissure bulges");
		save(list, d);
		assertTrue(lv.getAdapter().getView(1, null, lv).isEnabled());

		d = answer(list, "q2");
		options = (ListView) d.findViewById(R.id.lstAnswerOptions);
		options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
		options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
		save(list, d);

		Intent mail = mail(list);
		assertArrayEquals(new String[] { "teacher@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Teaching.ME + " completed Chest quiz", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Question 1: Which lobe?\nType: select single correct answer; multiple choice\n"
				+ "Answer Options:\n   0: Upper\n   1: Middle\n   2: Lower\nAnswer: 1\n"));
		assertTrue(text, text.contains("Question 2: Why?\nType: free text\nAnswer: Fissure bulges\n"));
		assertTrue(text, text.contains("Question 3: Which signs?\n") && text.contains("Answer: {\"mKeys\":[0,2,") && text.contains("\"mSize\":2}"));
	}

	/**
	 * Tablet layout, the list beside the question. Mark the image: Save before marking keeps the
	 * question open; after a mark it saves where the mark lies on the image. Free text: after the
	 * last answer the results go out, and a second Save sends nothing more.
	 */
	@Config(qualifiers = "large")
	@org.junit.Test
	public void savesAMarkOnTheImageAndFreeTextOnce() throws Exception {
		SeriesImage image = Teaching.image(Files.createTempDirectory("img").toFile(), 1, 64, 48);
		Teaching.test("t4", "Effusions", "teacher@example.com",
				Teaching.question("m1", "Mark the effusion", 2, Teaching.series("ms1", image)),
				Teaching.question("m2", "How large is it?", 3, null));
		Main main = Teaching.dashboard();
		Teaching.radiant().getmDb().addOrUpdateImage(image);
		QuestionListActivity list = Teaching.open(main, 3, R.id.lstTests, QuestionListActivity.class);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getItemIdAtPosition(0));
		Start.settle(() -> list.findViewById(R.id.imgImage) != null
				&& ((ImageView) list.findViewById(R.id.imgImage)).getDrawable() != null);
		assertEquals(View.VISIBLE, list.findViewById(R.id.lblMarkImage).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.lstAnswerOptions).getVisibility());

		list.findViewById(R.id.btnSaveAnswer).performClick();
		Start.settle(() -> true);
		assertEquals("Mark the effusion", ((TextView) list.findViewById(R.id.question_detail)).getText().toString());
		assertFalse(((AdapterQuestion) lv.getAdapter()).questions.get(0).get_answered());

		View canvas = list.findViewById(R.id.paintCanvas);
		float x = canvas.getWidth() / 2f, y = canvas.getHeight() / 2f;
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
		list.findViewById(R.id.btnSaveAnswer).performClick();
		Start.settle(() -> ((TextView) list.findViewById(R.id.question_detail)).getText().toString().equals("How large is it?"));
		assertEquals("0.5, 0.5", ((AdapterQuestion) lv.getAdapter()).questions.get(0).get_answer());

		((EditText) list.findViewById(R.id.txtTypeAnswer)).setText("Small");
		list.findViewById(R.id.btnSaveAnswer).performClick();
		Start.settle(() -> true);
		String text = mail(list).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Type: touch abnormality on image\nAnswer: 0.5, 0.5\n"));
		assertTrue(text, text.contains("Answer: Small\n"));
		list.findViewById(R.id.btnSaveAnswer).performClick();
		Start.settle(() -> true);
		assertNull(results(list));
	}

	/**
	 * Tablet layout, a list longer than the screen: a row reused for an open question is shown
	 * open and opens it, and every question is reached, drawn or not, before the results go.
	 */
	@Config(qualifiers = "large")
	@org.junit.Test
	public void reachesEveryOpenQuestionInOrder() {
		Question[] questions = new Question[30];
		for (int i = 0; i < questions.length; i++)
			questions[i] = Teaching.question("q" + i, "Question " + i, 3, null);
		questions[0].addQuestion(Teaching.question("q0a", "Linked to 0", 3, null));
		Teaching.test("t2", "Long quiz", "teacher@example.com", questions);
		QuestionListActivity list = Teaching.open(Teaching.dashboard(), 3, R.id.lstTests, QuestionListActivity.class);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		assertTrue("rows below the screen are not drawn", lv.getChildCount() < lv.getCount());

		View locked = lv.getAdapter().getView(1, null, lv);
		assertFalse(locked.isEnabled());
		assertEquals(.5f, locked.getAlpha(), 0);
		View reused = lv.getAdapter().getView(2, locked, lv);
		assertTrue(reused.isEnabled());
		assertEquals(1f, reused.getAlpha(), 0);
		lv.performItemClick(reused, 2, lv.getItemIdAtPosition(2));
		Start.settle(() -> true);
		assertEquals("Question 1", ((TextView) list.findViewById(R.id.question_detail)).getText().toString());

		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getItemIdAtPosition(0));
		String[] order = new String[31];
		order[0] = "Question 0";
		order[1] = "Linked to 0";
		for (int i = 1; i < questions.length; i++)
			order[i + 1] = "Question " + i;
		for (String shown : order) {
			Start.settle(() -> true);
			assertNull("no results before the last answer", results(list));
			assertEquals(shown, ((TextView) list.findViewById(R.id.question_detail)).getText().toString());
			((EditText) list.findViewById(R.id.txtTypeAnswer)).setText("answer to " + shown);
			list.findViewById(R.id.btnSaveAnswer).performClick();
		}
		assertTrue(mail(list).getStringExtra(Intent.EXTRA_TEXT).contains("Question 31: Question 29\nType: free text\nAnswer: answer to Question 29\n"));
	}

	/**
	 * The open questions beneath answered ones: those linked directly too, each at its place in
	 * its own list.
	 */
	@org.junit.Test
	public void findsTheOpenQuestionsBeneathAnsweredOnes() {
		Question q1 = Teaching.question("q1", "Which lobe?", 3, null), l1 = Teaching.question("l1", "Why?", 3, null);
		l1.addQuestion(Teaching.question("l1a", "Which fissure?", 3, null));
		q1.addQuestion(l1);
		q1.addQuestion(Teaching.question("l2", "Which side?", 3, null));
		q1.set_answered(true);
		l1.set_answered(true);
		com.lorvetia.radiant.shared.Test t = new com.lorvetia.radiant.shared.Test("t5", "Chest quiz", "teacher@example.com", false);
		t.addQuestion(q1);
		t.addQuestion(Teaching.question("q2", "Which signs?", 3, null));
		assertEquals(Arrays.asList(0, 1, 1), t.getFirstUnansweredQuestion());
	}

	/** Opens the question screen that the list started for a result, and checks its question. */
	static QuestionDetailActivity answer(QuestionListActivity list, String key) {
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(key, started.intent.getStringExtra("item_id"));
		return Start.launch(QuestionDetailActivity.class, started.intent);
	}

	/** Save, and the answered question goes back to the list, as the finished screen's result. */
	static void save(QuestionListActivity list, QuestionDetailActivity d) {
		d.findViewById(R.id.btnSaveAnswer).performClick();
		assertTrue(d.isFinishing());
		shadowOf(list).receiveResult(new Intent(list, QuestionDetailActivity.class), shadowOf(d).getResultCode(),
				shadowOf(d).getResultIntent());
		Start.settle(() -> true);
	}

	/** The results chooser that the list started, if any (other started screens are passed over). */
	static Intent results(QuestionListActivity list) {
		for (Intent i; (i = shadowOf(list).getNextStartedActivity()) != null;)
			if (Intent.ACTION_CHOOSER.equals(i.getAction()))
				return i;
		return null;
	}

	/** The e-mail intent inside the chooser that the list started. */
	static Intent mail(QuestionListActivity list) {
		Intent chooser = results(list);
		assertNotNull("the results are sent", chooser);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}
}
