package com.lorvetia.radiant.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvetia.radiant.android.Fragments.DeviceSyncChooserFragment;
import com.lorvetia.radiant.android.Fragments.FilePickerFragment;
import com.lorvetia.radiant.android.Fragments.RADIANTImageFragment;
import com.lorvetia.radiant.android.Fragments.UserAgreementFragment;
import com.google.android.gms.common.AccountPicker;
import com.lorvetia.radiant.backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: runs the launcher Splash under Robolectric with the cloud backend replacement
 * (stubs/backend) running, answers the account picker with the account named on the command line,
 * lets start-up run, and prints what each screen shows. A new user fills in the profile, accepts
 * the agreement and, on this first run, answers the folder picker with the folder named on the
 * command line; a known user goes straight to the dashboard.
 * Run with: mvn test -Dtest=Start -Daccount=NAME [-Dfolder=DIR]
 * Between runs the backend keeps its store in target/start/backend.json and the device keeps the
 * app's database per account in target/start/NAME.db (delete target/start to forget both).
 * The tests drive the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	static final long TIMEOUT_MS = 30000;
	/** The activities opened here, so that finished ones end as on Android. */
	static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
	/** The Splash shown now: Splash recreates itself after a scan. */
	static Splash splash;
	/** The activity of each class that was created last: a screen recreated after a scan is new. */
	public static final Map<Class<?>, Activity> created = new HashMap<>();
	static Application app;

	@Test
	public void run() throws IOException {
		String account = System.getProperty("account", "someone@example.com");
		String folder = System.getProperty("folder");
		if (System.getProperty("backend.store") == null)
			System.setProperty("backend.store", "target/start/backend.json");
		File saved = new File("target/start", account + ".db");
		File db = RuntimeEnvironment.getApplication().getDatabasePath("radiantDB");
		if (saved.exists()) {
			db.getParentFile().mkdirs();
			Files.copy(saved.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// What the screens show goes to the console; the app's own logging goes to target/start.log.
		PrintStream screen = System.out;
		try (PrintStream log = new PrintStream(new FileOutputStream("target/start.log"))) {
			System.setOut(log);
			System.setErr(log);
			Main main = open(account, folder == null ? null : new File(folder), screen);
			screen.println("=== Dashboard ===");
			ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
			print(main.findViewById(R.id.txtFullName), "", screen);
			print(main.findViewById(R.id.txtEmailAddress), "", screen);
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				pager.setCurrentItem(i, false);
				// the page's list filters itself in the background
				long until = System.currentTimeMillis() + 500;
				settle(() -> System.currentTimeMillis() > until);
				screen.println("--- " + pager.getAdapter().getPageTitle(i) + " ---");
				print(((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView(), "", screen);
			}
		}
		((RADIANT) RuntimeEnvironment.getApplication()).getmDb().close();
		saved.getParentFile().mkdirs();
		Files.copy(db.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Starts the backend and Splash (a new process of the app), and answers the account picker. */
	public static Splash startSplash(String account) {
		Backend.start();
		app = RuntimeEnvironment.getApplication();
		controllers.clear();
		created.clear();
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
			// nor the image viewer's cached view, which a new process has not yet made
			Field view = RADIANTImageFragment.class.getDeclaredField("imgView");
			view.setAccessible(true);
			view.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {
				created.put(a.getClass(), a);
				if (a instanceof Splash)
					splash = (Splash) a;
			}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		Splash splash = launch(Splash.class, null);
		// the picker opens unless the app already has its user (a start in the same process)
		for (ShadowActivity.IntentForResult r; (r = shadowOf(splash).getNextStartedActivityForResult()) != null;)
			if (AccountPicker.ACTION_CHOOSE_ACCOUNT.equals(r.intent.getAction()))
				shadowOf(splash).receiveResult(r.intent, Activity.RESULT_OK,
						new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		return splash;
	}

	/**
	 * Runs the app's start as a person would: a new user fills in the profile and accepts the
	 * agreement; the first-run restore is answered with "Don't sync" when a folder is given (else all
	 * rows are synced), and the folder picker with the folder; until the dashboard opens.
	 */
	public static Main open(String account, File folder, boolean print) {
		return open(account, folder, print ? System.out : null);
	}

	public static Main open(String account, File folder, PrintStream out) {
		startSplash(account);
		Printer printer = new Printer(out);
		Set<Object> handled = Collections.newSetFromMap(new IdentityHashMap<>());
		Main[] main = new Main[1];
		settle(() -> {
			printer.run();
			Intent next = shadowOf(app).getNextStartedActivity();
			String target = next == null ? "" : next.getComponent() == null ? next.getAction()
					: next.getComponent().getClassName();
			if ("com.lorvetia.radiant.android.UserProfile".equals(target))
				register(next, account, printer);
			else if (Splash.class.getName().equals(target))
				launch(Splash.class, next);
			else if (Main.class.getName().equals(target))
				main[0] = launch(Main.class, next);
			Fragment dialog = splash.getSupportFragmentManager().findFragmentByTag("dialog");
			if (dialog == null || dialog.getView() == null || !handled.add(dialog))
				return main[0] != null;
			printer.screen(shadowOf(((DialogFragment) dialog).getDialog()).getTitle(), dialog.getView());
			if (dialog instanceof UserAgreementFragment) {
				dialog.getView().findViewById(R.id.chkReadAndUnderstand).performClick();
				dialog.getView().findViewById(R.id.btnIAgree).performClick();
			} else if (dialog instanceof DeviceSyncChooserFragment) {
				ListView rows = (ListView) dialog.getView().findViewById(R.id.lstDevices);
				for (int i = 0; folder == null && i < rows.getCount(); i++)
					rows.performItemClick(rows.getChildAt(i), i, i);
				dialog.getView().findViewById(folder == null ? R.id.btnSync : R.id.btnDontSync).performClick();
			} else if (dialog instanceof FilePickerFragment) {
				if (folder == null)
					throw new AssertionError("a first run needs a folder of images: -Dfolder=DIR");
				printer.line("> " + folder.getAbsolutePath());
				((FilePickerFragment) dialog).updateFileList(folder);
				dialog.getView().findViewById(R.id.btnChooseCurrentFolder).performClick();
			}
			return main[0] != null;
		});
		return main[0];
	}

	/** Fills in the profile that Splash opened for a new user, saves it, and returns its result. */
	static void register(Intent request, String account, Printer printer) {
		Splash from = splash;
		UserProfile profile = launch(UserProfile.class, new Intent(request));
		String name = account.split("@")[0];
		((TextView) profile.findViewById(R.id.txtFirstName)).setText(
				System.getProperty("givenName", name.substring(0, 1).toUpperCase() + name.substring(1)));
		((TextView) profile.findViewById(R.id.txtLastName)).setText(System.getProperty("familyName", "Doe"));
		printer.screen("New user profile", profile.getWindow().getDecorView());
		profile.findViewById(R.id.btnSaveProfile).performClick();
		settle(profile::isFinishing);
		shadowOf(from).receiveResult(new Intent(request).setComponent(null), shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
	}

	/** Opens the activity as Android would for the intent (a CLEAR_TOP relaunch of Splash ends the old one). */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent != null && cls == Splash.class && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
			splash.finish();
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controllers.add(c);
		return c.setup().get();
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
		return launch(next, started[0]);
	}

	public static <T extends Activity> T follow(Activity from, Class<T> next) {
		return follow(from, next, null);
	}

	/**
	 * Runs the main looper, lets background tasks and the started services run, and ends finished
	 * activities, until the condition holds.
	 */
	public static void settle(BooleanSupplier done) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			for (ActivityController<? extends Activity> c : new ArrayList<>(controllers))
				if (c.get().isFinishing() && !c.get().isDestroyed())
					c.pause().stop().destroy();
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

	/** Runs each started IntentService (the scan, GCM) as Android would: create, handle, destroy. */
	public static void runServices() {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			try {
				Class<? extends Service> cls = Start.class.getClassLoader().loadClass(i.getComponent().getClassName())
						.asSubclass(Service.class);
				ServiceController<? extends Service> c = Robolectric.buildService(cls, i).create();
				Class<?> k = cls;
				while (!hasHandler(k))
					k = k.getSuperclass();
				Method handle = k.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(c.get(), i);
				c.destroy();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	static boolean hasHandler(Class<?> k) {
		try {
			k.getDeclaredMethod("onHandleIntent", Intent.class);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/** Prints the Splash progress lines as they change, the toasts, and each dialog or screen (to out, if any). */
	static class Printer implements Runnable {
		final PrintStream out;
		String shown = "", toast;
		Splash shownSplash;

		Printer(PrintStream out) {
			this.out = out;
			line("=== Splash ===");
		}

		@Override
		public void run() {
			if (shownSplash != splash && shownSplash != null)
				line("=== Splash ===");
			if (shownSplash != splash)
				shown = "";
			shownSplash = splash;
			TextView t = splash == null ? null : (TextView) splash.findViewById(R.id.txtMessages);
			String now = t == null ? "" : t.getText().toString();
			if (now.startsWith(shown) && now.length() > shown.length())
				text(now.substring(shown.length()));
			else if (!now.equals(shown))
				text(now);
			shown = now;
			String latest = ShadowToast.getTextOfLatestToast();
			if (latest != null && !latest.equals(toast))
				line("[toast] " + latest);
			toast = latest;
		}

		void screen(CharSequence title, View v) {
			run();
			line("=== " + title + " ===");
			if (out != null)
				print(v, "", out);
		}

		void line(String s) {
			text(s + "\n");
		}

		void text(String s) {
			if (out != null)
				out.print(s);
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
			for (int i = 0; a != null && i < a.getCount(); i++) {
				out.println(indent + "  #" + (i + 1));
				print(a.getView(i, null, (ViewGroup) v), indent + "    ", out);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent, out);
		}
	}
}
