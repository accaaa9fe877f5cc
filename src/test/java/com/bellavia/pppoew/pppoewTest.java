/*
 * Drives the pppoew activity under Robolectric against the device files it reads and writes. Each
 * test launches the app with connectService's binder wired in, fills the form or picks menu items,
 * and checks the toasts, dialogs, notification and files the app leaves under its directory and
 * /data/property. Setup deletes every file an earlier test could leave, so launch finds no saved
 * secrets or DNS, and teardown stops the watcher threads and any pppoe process. Work done on
 * background threads is awaited with waitFor, which also runs the main looper so posted UI updates
 * land.
 */
package com.bellavia.pppoew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class pppoewTest {
	static final String APP_DIR = pppoewApplication.APP_DIR;
	/**
	 * Tests create this file where they expect the root check to fail and delete it to let dials
	 * through; phone() removes it, so each test starts with dialing allowed.
	 */
	static final String SU_DENY = "/data/local/tmp/su.deny";

	@Before
	public void phone() throws Exception {
		// /data/local/tmp holds the switch files the tests create, su.deny and netcfg.down.
		for (String dir : new String[] { APP_DIR, "/sdcard", "/data/local/tmp" }) {
			new File(dir).mkdirs();
		}
		// Deleting these makes each test start with no saved secrets or DNS for the form, no pid
		// file, no routing table, and no DNS properties left by an earlier watcher pass.
		for (String file : new String[] { APP_DIR + "pap-secrets", APP_DIR + "dns", APP_DIR + "pid.pppoe",
				APP_DIR + "routes", SU_DENY, "/data/local/tmp/netcfg.down", "/sdcard/logcat.log",
				"/data/property/net.dns1", "/data/property/net.dns2" }) {
			new File(file).delete();
		}
	}

	/** Ends what a process end would: the watcher threads and the pppoe stand-in. */
	@After
	@SuppressWarnings("removal")
	public void end() throws Exception {
		// Stopping them here keeps a watcher from one test writing routes or DNS files during the
		// next, whose setup has already cleared them.
		for (Thread thread : watchers()) {
			thread.stop();
		}
		// pppoePid gives 0 when pid.pppoe is missing or empty, and then nothing is killed.
		long pid = pppoePid();
		if (pid > 0) {
			ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
		}
	}

	static List<Thread> watchers() {
		// Watchers are found by thread name; a test that launches twice can have more than one.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("pppoe Listening")).toList();
	}

	/** Starts the app as the host does, handing connectService's binder to the bind. */
	static pppoew launch() {
		Application app = RuntimeEnvironment.getApplication();
		connectService service = Robolectric.buildService(connectService.class).create().get();
		// Robolectric runs no real bind, so the binder of a directly created service is registered
		// for the component the activity binds to, and bindService hands over that binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, connectService.class),
				service.onBind(null));
		pppoew activity = Robolectric.buildActivity(pppoew.class).setup().get();
		// setup runs the activity up to onResume; idling afterwards runs what those steps posted,
		// such as the dialogs the tests read right after launch.
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 25 seconds before failing with timed out; idling the main
		// looper on each pass delivers the messages background threads post, so the condition can
		// see their effect.
		for (long end = System.currentTimeMillis() + 25000; !condition.call(); Thread.sleep(100)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	static String text(pppoew activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String read(String path) throws Exception {
		// A missing file reads as an empty string instead of throwing, so conditions can poll for
		// files that do not exist yet.
		return new File(path).exists() ? new String(Files.readAllBytes(Paths.get(path))) : "";
	}

	static long pppoePid() throws Exception {
		String pid = read(APP_DIR + "pid.pppoe").trim();
		return pid.isEmpty() ? 0 : Long.parseLong(pid);
	}

	/** A killed process that nobody has reaped yet is a zombie, and counts as ended. */
	static boolean alive(long pid) throws Exception {
		// Needs a State line in /proc/<pid>/status whose state is not Z; (?s) lets .* cross
		// newlines. So State: S (sleeping) counts as alive, State: Z (zombie) as ended, and a pid
		// of 0 or a missing status file also as ended.
		return pid > 0 && read("/proc/" + pid + "/status").matches("(?s).*\nState:\\s*[^Z].*");
	}

	static boolean pppoeRunning() throws Exception {
		return alive(pppoePid());
	}

	/** Fills the form and presses Dial; dns1 null keeps the DNS automatic. */
	static void dial(pppoew activity, String dns1, String dns2) {
		((EditText) activity.findViewById(R.id.username)).setText("user");
		((EditText) activity.findViewById(R.id.password)).setText("secret");
		// Checking setDNS enables the DNS fields; with dns1 null the radio group is left as it is,
		// so a test that wants automatic DNS after custom must check autoDNS itself.
		if (dns1 != null) {
			((RadioGroup) activity.findViewById(R.id.dnsRadioGroup)).check(R.id.setDNS);
			((EditText) activity.findViewById(R.id.DNS1)).setText(dns1);
			((EditText) activity.findViewById(R.id.DNS2)).setText(dns2);
		}
		activity.findViewById(R.id.dialing).performClick();
	}

	static void select(pppoew activity, int itemId) {
		// The menu is filled by the activity's own onCreateOptionsMenu, so itemId is the id it
		// gives the item: the tests use 0 to save the log, 1 to exit and 2 for about.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void launchFillsTheFormCopiesTheBinariesAndStartsTheService() throws Exception {
		// A saved four-field secrets line and a two-line dns file must fill the form on launch.
		Files.write(Paths.get(APP_DIR + "pap-secrets"), "user * secret *\n".getBytes());
		Files.write(Paths.get(APP_DIR + "dns"), "8.8.8.8\n8.8.4.4\n".getBytes());
		pppoew activity = launch();

		assertEquals("user", text(activity, R.id.username));
		assertEquals("secret", text(activity, R.id.password));
		assertEquals("8.8.8.8", text(activity, R.id.DNS1));
		assertEquals("8.8.4.4", text(activity, R.id.DNS2));
		for (String name : new String[] { "pppoe", "routew" }) {
			assertTrue(new File(APP_DIR + name).canExecute());
			// The copies must match the files under stubs/assets byte for byte, compared here as
			// text.
			assertEquals(read("stubs/assets/" + name), read(APP_DIR + name));
		}
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(connectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// FLAG_NO_CLEAR keeps the notification posted at launch from being cleared by the user.
		assertTrue((shadowOf(notifications()).getNotification(activity.notificationID).flags & android.app.Notification.FLAG_NO_CLEAR) != 0);
		int watchers = watchers().size();
		assertTrue(watchers > 0);
		// Calling onStart again must not start a second watcher thread.
		activity.onStart(); // the screen comes back after a stop
		assertEquals(watchers, watchers().size());
	}

	@Test
	public void papSecretsFillTheFormOnlyWithFourFields() throws Exception {
		// Without the trailing * the line has three fields, not four, so the form stays empty.
		Files.write(Paths.get(APP_DIR + "pap-secrets"), "user * secret\n".getBytes());
		pppoew activity = launch();
		assertEquals("", text(activity, R.id.username));
		assertEquals("", text(activity, R.id.password));
	}

	@Test
	public void withoutRootTheNoRootDialogClosesTheScreen() throws Exception {
		new File(SU_DENY).createNewFile();
		pppoew activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_root), shadowOf(dialog).getTitle());
		// Pressing the negative button and idling lets the click run; the activity must then be
		// finishing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theSpinnerListsEveryUpInterfaceButLo() throws Exception {
		List<String> up = new ArrayList<>();
		for (File dev : new File("/sys/class/net").listFiles()) {
			// flags holds a hex string such as 0x1003, which Integer.decode accepts; 0x1003 & 1 is
			// 1, so bit 0 marks the interface up, and lo is left out of the expected list.
			if ((Integer.decode(read(dev + "/flags").trim()) & 1) == 1 && !dev.getName().equals("lo")) {
				up.add(dev.getName());
			}
		}
		pppoew activity = launch();
		Spinner spinner = activity.findViewById(R.id.spinner1);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			shown.add((String) spinner.getItemAtPosition(i));
		}
		// Both lists are sorted because the order of /sys/class/net and the spinner's order may
		// differ.
		up.sort(null);
		shown.sort(null);
		assertEquals(up, shown);
	}

	@Test
	public void withNoInterfaceUpTheNoWifiDialogDropsTheNotificationAndCloses() throws Exception {
		// With this file present the test expects no interface to be up, hence the no_wifi dialog.
		new File("/data/local/tmp/netcfg.down").createNewFile();
		pppoew activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_wifi), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, shadowOf(notifications()).size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void customDnsEnablesTheDnsFieldsAndAutomaticGreysThemOut() {
		pppoew activity = launch();
		pppoewApplication app = (pppoewApplication) activity.getApplication();
		RadioGroup group = activity.findViewById(R.id.dnsRadioGroup);
		group.check(R.id.setDNS);
		assertTrue(activity.findViewById(R.id.DNS1).isEnabled() && activity.findViewById(R.id.DNS2).isEnabled());
		// The radio listener also records the checked id in the application.
		assertEquals(R.id.setDNS, app.intRadioID);
		group.check(R.id.autoDNS);
		assertFalse(activity.findViewById(R.id.DNS1).isEnabled() || activity.findViewById(R.id.DNS2).isEnabled());
		assertEquals(R.id.autoDNS, app.intRadioID);
	}

	@Test
	public void dialWritesTheSecretsStartsPppoeAndWaitsForTheLink() throws Exception {
		pppoew activity = launch();
		pppoewApplication app = (pppoewApplication) activity.getApplication();
		// Empty username and password only toast input_error; no pap-secrets is written.
		activity.findViewById(R.id.dialing).performClick();
		assertEquals(activity.getString(R.string.input_error), toast());
		assertFalse(new File(APP_DIR + "pap-secrets").exists());

		dial(activity, "8.8.8.8", "8.8.4.4");
		// The dns file holds one address per line, and the application keeps both strings.
		assertEquals("8.8.8.8\n8.8.4.4\n", read(APP_DIR + "dns"));
		assertEquals("8.8.8.8", app.strDNS1);
		assertEquals("8.8.4.4", app.strDNS2);
		assertEquals("user * secret *\n", read(APP_DIR + "pap-secrets"));
		// pppoe starts in the background through su, so the test polls until pid.pppoe names a
		// live process.
		waitFor(() -> pppoeRunning());
		assertEquals(pppoew.CONTENT_VIEW_CONNECT_STATE, activity.Current_Content_View);
		Dialog wait = ShadowDialog.getLatestDialog();
		// A progress dialog is left showing; it must close once the ad view reports an ad.
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		activity.cav.setHasAd(true);
		waitFor(() -> !wait.isShowing());
	}

	@Test
	public void customDnsMustBeOneOrTwoAddresses() throws Exception {
		new File(SU_DENY).createNewFile(); // the rules run before the root check, so nothing dials
		pppoew activity = launch();
		pppoewApplication app = (pppoewApplication) activity.getApplication();
		String dnsError = activity.getString(R.string.dns_error);
		// Each pair must be refused: blank fields, three octets, an empty octet, an octet over
		// 255, a letter in the second address, and a second address of two octets.
		String[][] bad = { { "", " " }, { "1.2.3", "" }, { "1..2.3", "" }, { "256.1.1.1", "" }, { "8.8.8.8", "8.8.4.x" },
				{ "8.8.8.8", "8.8" } };
		for (String[] dns : bad) {
			ShadowToast.reset();
			dial(activity, dns[0], dns[1]);
			// The pair is the assertion message, so a failure names the input.
			assertEquals(dns[0] + " " + dns[1], dnsError, toast());
		}
		ShadowToast.reset();
		dial(activity, "8.8.8.8", "");
		// A lone DNS1 with an empty DNS2 is accepted: no toast, iValideDNS 1, and a one-line dns
		// file.
		assertNull(toast());
		assertEquals(1, app.iValideDNS);
		assertEquals("8.8.8.8\n", read(APP_DIR + "dns"));
		dial(activity, "9.9.9.9", "149.112.112.112");
		assertEquals(2, app.iValideDNS);
		assertEquals("149.112.112.112", app.strDNS2);
	}

	@Test
	public void theWatcherRoutesViaPpp0SetsBothDnsAndFollowsTheAd() throws Exception {
		pppoew activity = launch();
		dial(activity, "8.8.8.8", "8.8.4.4");
		// The watcher has made a pass once the second DNS property is written and the status reads
		// disconnected, as the ad view has no ad yet.
		waitFor(() -> read("/data/property/net.dns2").equals("8.8.4.4\n")
				&& activity.getString(R.string.net_disconnect).equals(activity.tvStates.getText().toString()));
		Thread.sleep(2500); // another pass, whose route is refused
		assertEquals("8.8.8.8\n", read("/data/property/net.dns1"));
		String table = read(APP_DIR + "routes");
		assertTrue(table, table.matches("0\\.0\\.0\\.0 +0\\.0\\.0\\.0 +0\\.0\\.0\\.0 .* ppp0\n"));

		activity.cav.setHasAd(true);
		// Once an ad arrives the status flips to net_connect.
		waitFor(() -> activity.getString(R.string.net_connect).equals(activity.tvStates.getText().toString()));

		pppoew later = launch();
		// A second launch while pppoe runs must open straight on the connect-state screen.
		assertEquals(pppoew.CONTENT_VIEW_CONNECT_STATE, later.Current_Content_View);
	}

	@Test
	public void theWatcherSetsOnlyDns1ForOneCustomDns() throws Exception {
		pppoew activity = launch();
		dial(activity, "9.9.9.9", "");
		waitFor(() -> read("/data/property/net.dns1").equals("9.9.9.9\n"));
		// With one custom address only dns1 is set.
		assertFalse(new File("/data/property/net.dns2").exists());
	}

	@Test
	public void theWatcherSetsNoDnsForAutomaticDns() throws Exception {
		pppoew activity = launch();
		new File(SU_DENY).createNewFile(); // a dial with custom DNS that root refuses comes first
		dial(activity, "8.8.8.8", "");
		new File(SU_DENY).delete();
		((RadioGroup) activity.findViewById(R.id.dnsRadioGroup)).check(R.id.autoDNS);
		dial(activity, null, null);
		waitFor(() -> read(APP_DIR + "routes").contains("ppp0"));
		// Waits another pass after the route appears, so a late DNS write would still be caught.
		Thread.sleep(2500);
		assertFalse(new File("/data/property/net.dns1").exists());
	}

	@Test
	public void saveLogFromTheMenuAndTheSaveButton() throws Exception {
		pppoew activity = launch();
		select(activity, 0);
		assertEquals(activity.getString(R.string.log_saved), toast());
		// The log is written in the background, so the test waits for the Iface header of the
		// route table.
		waitFor(() -> read("/sdcard/logcat.log").contains("Iface"));
		String log = read("/sdcard/logcat.log");
		assertTrue(log, log.contains("PPPOEW") && log.contains("\nlo ") && log.contains("Kernel IP routing table"));

		dial(activity, null, null);
		waitFor(() -> read(APP_DIR + "routes").contains("ppp0"));
		new File("/sdcard/logcat.log").delete();
		// On the connect-state screen the save button writes the log too, and its routing table
		// now lists ppp0.
		activity.ivSavelog.performClick();
		waitFor(() -> read("/sdcard/logcat.log").contains(" ppp0\n"));
	}

	/** Runs exit, which must end the process with System.exit(0); the test JVM refuses that. */
	@SuppressWarnings("removal")
	static void assertExits(ThrowingRunnable exit) {
		// checkPermission is empty so that installing this manager allows everything else; only
		// exit becomes an exception carrying its status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// assertThrows returns the exception, so its message proves the status was 0.
			assertEquals("exit 0", assertThrows(SecurityException.class, exit).getMessage());
		} finally {
			// Removed in finally, so later tests run without the manager even when the assertion
			// fails.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void exitDropsTheNotificationKillsPppoeAndEndsTheProcess() throws Exception {
		pppoew activity = launch();
		assertExits(() -> select(activity, 1));
		assertEquals(0, shadowOf(notifications()).size());

		pppoew again = launch();
		dial(again, null, null);
		waitFor(() -> pppoeRunning());
		long pid = pppoePid();
		// The terminal button on the connect-state screen exits too; pppoe must then end, which is
		// polled because a kill is not immediate.
		assertExits(() -> again.ivTerminal.performClick());
		assertEquals(0, shadowOf(notifications()).size());
		waitFor(() -> !alive(pid));
	}

	@Test
	public void aboutShowsTheVersionNameAndTheAboutText() throws Exception {
		pppoew activity = launch();
		select(activity, 2);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.versionName)).getText().toString());
		assertEquals(activity.getString(R.string.about), ((TextView) about.findViewById(R.id.about)).getText().toString());

		dial(activity, null, null);
		waitFor(() -> pppoeRunning());
		activity.ivAbout.performClick();
		// The about button on the connect-state screen must open a new dialog rather than show the
		// earlier one again.
		assertNotSame(about, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("1.0", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.versionName)).getText().toString());
	}
}
