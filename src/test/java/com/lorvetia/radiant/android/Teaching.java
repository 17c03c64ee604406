package com.lorvetia.radiant.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.lorvetia.radiant.shared.Chapter;
import com.lorvetia.radiant.shared.Question;
import com.lorvetia.radiant.shared.Series;
import com.lorvetia.radiant.shared.SeriesImage;
import com.lorvetia.radiant.shared.TeachingFile;
import com.lorvetia.radiant.shared.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/**
 * Teaching files and tests for the T1 and T2 tests: stored with the database's own add methods
 * before start-up, so that the dashboard lists them, and opened from the dashboard's rows.
 */
class Teaching {
	static final String ME = "reader@example.com";

	static RADIANT radiant() {
		return (RADIANT) RuntimeEnvironment.getApplication();
	}

	/** An image file of the given size in the folder; its series image is the file's sha256. */
	static SeriesImage image(File dir, int order, int w, int h) throws Exception {
		dir.mkdirs();
		File f = new File(dir, "img" + order + ".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		StringBuilder sha = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath())))
			sha.append(String.format("%02x", b));
		SeriesImage i = new SeriesImage(sha.toString(), false, dir.getPath(), f.getName());
		i.set_order(order);
		return i;
	}

	static Series series(String key, SeriesImage... images) {
		return CaseViewerTest.series(ME, key, key, images);
	}

	static Chapter chapter(String key, String title, String content, Series series, Chapter... subs) {
		Chapter c = new Chapter();
		c.set_key(key);
		c.set_owner(ME);
		c.set_title(title);
		c.set_content(content);
		if (series != null)
			c.addSeries(series);
		c.set_subChapters(new ArrayList<Chapter>(Arrays.asList(subs)));
		return c;
	}

	static TeachingFile teachingFile(String key, String title, Chapter... chapters) {
		TeachingFile tf = new TeachingFile();
		tf.set_key(key);
		tf.set_owner(ME);
		tf.set_title(title);
		tf.set_chapters(new ArrayList<Chapter>(Arrays.asList(chapters)));
		radiant().getmDb().addTeachingFile(tf);
		return tf;
	}

	/** Type 0 single choice, 1 multiple choice, 2 mark the image, 3 free text. */
	static Question question(String key, String text, int type, Series series, String... options) {
		Question q = new Question();
		q.set_key(key);
		q.set_questionText(text);
		q.set_questionType(type);
		q.set_answerOptions(new ArrayList<String>(Arrays.asList(options)));
		if (series != null)
			q.addSeries(series);
		return q;
	}

	static Test test(String key, String title, String returnEmail, Question... questions) {
		Test t = new Test(key, title, returnEmail, false);
		t.set_owner(ME);
		t.set_questions(new ArrayList<Question>(Arrays.asList(questions)));
		radiant().getmDb().addTest(t);
		return t;
	}

	/** The activity of each class that was created last: a screen recreated after a scan is new. */
	static final Map<Class<?>, Activity> shown = Start.created;

	/** Offline start from Splash to the dashboard. */
	static Main dashboard() {
		ConnectivityManager cm = (ConnectivityManager) radiant().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		return Start.follow(Start.startSplash(ME), Main.class);
	}

	/** Taps the first row of a dashboard page, as a user would, and opens the screen it starts. */
	static <T extends Activity> T open(Main main, int page, int listId, Class<T> next) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
		Start.settle(() -> main.findViewById(listId) != null && ((ListView) main.findViewById(listId)).getCount() > 0);
		return click(main, (ListView) main.findViewById(listId), 0, next);
	}

	/** Taps a row of a list and opens the screen that the tap starts. */
	static <T extends Activity> T click(Activity from, ListView lv, int row, Class<T> next) {
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getItemIdAtPosition(row));
		return Start.follow(from, next);
	}
}
