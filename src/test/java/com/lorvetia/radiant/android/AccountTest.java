/*
 * Robolectric tests that drive Splash through start-up with Start's helpers and the in-process
 * backend, then check the progress text, the preferences and the backend store. Each test begins
 * with Start.startSplash, which starts the backend, launches Splash and answers the account picker
 * with the given account. Start.settle then runs the looper, the background tasks and the started
 * services until a condition holds, and throws an AssertionError after its timeout. Dialogs are
 * found under the "dialog" tag. The Splash text in txtMessages shows which start-up steps ran or
 * were skipped.
 */
package com.lorvetia.radiant.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.lorvetia.radiant.android.Fragments.DefaultAcctPrefFragment;
import com.lorvetia.radiant.android.Fragments.FilePickerFragment;
import com.lorvetia.radiant.android.Fragments.UserAgreementFragment;
import com.lorvetia.radiant.backend.Backend;
import com.lorvetia.radiant.shared.Constants.SUBSCRIPTION_STATUS;
import com.lorvetia.radiant.shared.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S3 the default account, S4 a new user's registration, S5 the user agreement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Returns all the progress text Splash has written so far, so the tests check steps with
	 * contains.
	 */
	static String shown(Splash splash) {
		return ((TextView) splash.findViewById(R.id.txtMessages)).getText().toString();
	}

	/**
	 * Waits until the fragment under the "dialog" tag is an instance of the given type, then
	 * returns it.
	 */
	static DialogFragment dialog(Splash splash, Class<?> type) {
		Start.settle(() -> type.isInstance(splash.getSupportFragmentManager().findFragmentByTag("dialog")));
		return (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	@Test
	public void withTwoAccountsTheDefaultAccountDialogDecides() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network and two Google accounts, the default-account dialog must appear
		// before any connection check is shown.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(AccountManager.get(app)).addAccount(new Account("s3@example.com", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.com", "com.google"));

		Splash splash = Start.startSplash("s3@example.com");
		DialogFragment choice = dialog(splash, DefaultAcctPrefFragment.class);
		assertFalse(shown(splash).contains("Checking internet connection"));
		shadowOf((AlertDialog) choice.getDialog()).clickOnItem(0);
		Start.follow(splash, Main.class);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("s3@example.com", prefs.getString("defaultAccount", null));
		assertFalse(prefs.getBoolean("promptChooseAccount", true));
		assertTrue(shown(splash), shown(splash).contains("> Updates processed!"));
	}

	@Test
	public void anUnknownUserRegistersAndIsThenVerified() {
		Splash splash = Start.startSplash("s4@example.com");
		Intent[] profile = new Intent[1];
		// Each poll takes one started intent off the queue, so intents started before the profile
		// request are skipped.
		Start.settle(() -> (profile[0] = shadowOf(splash).getNextStartedActivity()) != null
				&& "com.lorvetia.radiant.android.UserProfile".equals(profile[0].getAction()));
		// One more pass lets start-up run on if it would; it must have stopped before "Setting
		// inventory" while the profile is open.
		Start.settle(() -> true);
		assertFalse(shown(splash), shown(splash).contains("Setting inventory"));

		// A Printer with null output prints nothing. register turns "s4" into the given name "S4"
		// by upper-casing its first letter.
		Start.register(profile[0], "s4@example.com", new Start.Printer(null));
		User user = Backend.store().users.get("s4@example.com");
		assertEquals("S4", user.getGivenName());
		assertEquals(SUBSCRIPTION_STATUS.FREE, user.getSubscription_status());
		assertTrue(Backend.store().devices.values().stream().anyMatch(d -> d.user.equals("s4@example.com")));

		// The first Splash must be finishing once the new Splash opens.
		Splash again = Start.follow(splash, Splash.class);
		dialog(again, UserAgreementFragment.class);
		assertTrue(shown(again), shown(again).contains("> Verifying RADIANT account...\n> Hello, S4!\n"));
		assertTrue(splash.isFinishing());
	}

	/**
	 * A new user's first run: the profile, the agreement, then the folder picker's scan. The
	 * Splash left for the profile screen takes no part in the scan's end.
	 */
	@Test
	public void aNewUserRegistersThenScansAFolderToTheDashboard() throws IOException {
		File folder = Files.createTempDirectory("s4").toFile();
		Files.write(new File(folder, "a.png").toPath(), new byte[] { 1 });
		// With a folder given, open answers the restore with "Don't sync" and the folder picker
		// with this folder. The one-byte a.png must then be a single valid image row.
		Start.open("s4scan@example.com", folder, false);
		assertEquals("1", Cloud.query("SELECT COUNT(*) FROM images WHERE _folder=? AND _valid=1", folder.getPath()));
	}

	@Test
	public void acceptingTheAgreementSavesItAndStartUpGoesOn() {
		Cloud.register("s5@example.com", "tablet", false);
		Splash splash = Start.startSplash("s5@example.com");
		DialogFragment agreement = dialog(splash, UserAgreementFragment.class);
		// The button stays disabled until the box is checked.
		assertFalse(agreement.getView().findViewById(R.id.btnIAgree).isEnabled());
		agreement.getView().findViewById(R.id.chkReadAndUnderstand).performClick();
		agreement.getView().findViewById(R.id.btnIAgree).performClick();

		dialog(splash, FilePickerFragment.class);
		assertTrue(Backend.store().users.get("s5@example.com").getmAcceptedUserAgreement());
		assertTrue(shown(splash), shown(splash).contains("> Verifying user account and device status...\n"));
	}

	@Test
	public void decliningTheAgreementEndsTheApp() {
		Cloud.register("s5no@example.com", "tablet", false);
		Splash splash = Start.startSplash("s5no@example.com");
		// cancel() goes through onCancel, which reports false to Splash. A dismiss() would not
		// report anything.
		dialog(splash, UserAgreementFragment.class).getDialog().cancel();
		Start.settle(splash::isFinishing);

		assertFalse(Backend.store().users.get("s5no@example.com").getmAcceptedUserAgreement());
		// Drains every started intent to check that none opens the dashboard.
		for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null;)
			assertFalse(i.toString(), i.getComponent() != null && i.getComponent().getClassName().equals(Main.class.getName()));
		assertFalse(shown(splash).contains("Checking files"));
	}
}
