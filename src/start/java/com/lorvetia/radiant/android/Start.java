package com.lorvetia.radiant.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start: runs the launcher Splash under Robolectric, answers the account picker with the
 * account named on the command line, lets start-up run, and prints what each screen shows.
 * Run with: mvn test -Dtest=Start -Daccount=NAME
 * The tests drive the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	static final long TIMEOUT_MS = 30000;

	@Test
	public void run() {
		String account = System.getProperty("account", "someone@example.com");
		// What the screens show goes to the console; the app's own logging goes to target/start.log.
		PrintStream screen = System.out;
		try (PrintStream log = new PrintStream(new FileOutputStream("target/start.log"))) {
			System.setOut(log);
			System.setErr(log);
			Splash splash = startSplash(account);
			Main main = follow(splash, Main.class, new Printer(splash, screen));
			screen.println("=== Dashboard ===");
			ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
			print(main.findViewById(R.id.txtFullName), "", screen);
			print(main.findViewById(R.id.txtEmailAddress), "", screen);
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				pager.setCurrentItem(i, false);
				shadowOf(Looper.getMainLooper()).idle();
				screen.println("--- " + pager.getAdapter().getPageTitle(i) + " ---");
				print(((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView(), "", screen);
			}
		} catch (FileNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts Splash and answers the account picker with the account. */
	public static Splash startSplash(String account) {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowActivity.IntentForResult picker = shadowOf(splash).getNextStartedActivityForResult();
		shadowOf(splash).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		return splash;
	}

	/** Runs the app until the activity starts one of the class, then opens that one. */
	public static <T extends Activity> T follow(Activity from, Class<T> next, Runnable eachStep) {
		final Intent[] started = new Intent[1];
		settle(() -> {
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(next.getName()))
				started[0] = i;
			if (eachStep != null)
				eachStep.run();
			return started[0] != null;
		});
		return Robolectric.buildActivity(next, started[0]).setup().get();
	}

	public static <T extends Activity> T follow(Activity from, Class<T> next) {
		return follow(from, next, null);
	}

	/** Runs the main looper, and lets background tasks run, until the condition holds. */
	public static void settle(BooleanSupplier done) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not get there in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Prints the Splash progress lines as they change. */
	static class Printer implements Runnable {
		final Activity splash;
		final PrintStream screen;
		String shown = "";

		Printer(Activity splash, PrintStream screen) {
			this.splash = splash;
			this.screen = screen;
		}

		@Override
		public void run() {
			TextView t = (TextView) splash.findViewById(R.id.txtMessages);
			String now = t == null ? "" : t.getText().toString();
			if (now.startsWith(shown) && now.length() > shown.length())
				screen.print(now.substring(shown.length()));
			else if (!now.equals(shown))
				screen.print(now);
			shown = now;
		}
	}

	/** Prints the text of the shown views, and each row of the lists. */
	public static void print(View v, String indent, PrintStream out) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.println(indent + ((TextView) v).getText());
		if (v instanceof AdapterView) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++)
				print(a.getView(i, null, (ViewGroup) v), indent + "  ", out);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent, out);
		}
	}
}
