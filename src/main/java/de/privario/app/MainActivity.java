/*
 * Runs a privario kiosk from one activity that tears down and rebuilds its whole view tree for
 * each screen through begin(): home, a layout picker, the camera, the result and a set of admin
 * pages behind a PIN. A guest picks a layout, the camera takes one shot per slot after a
 * countdown, and a background executor renders the shots into a collage. The result screen can
 * then save, print, mail or retake the collage. A shared flow counter is bumped on every screen
 * change and capture start; asynchronous callbacks capture its value and drop their results when
 * it has moved on. Three single-thread executors keep file, mail and update work off the main
 * thread, and a handler-driven idle timer returns the kiosk to home after inactivity.
 */
package de.privario.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Holds all screen, capture and result state in fields. Every screen method reads and mutates
 * these fields on the main thread; background tasks hand results back with runOnUiThread or the
 * main executor.
 */
public final class MainActivity extends ComponentActivity {
	/**
	 * Request code shared by openCamera and chooseCamera; onRequestPermissionsResult tells the two
	 * apart by the current screen, not by a separate code.
	 */
	private static final int CAMERA_REQUEST = 10;
	/**
	 * ADMIN covers every admin page, including the admin variant of the layout chooser, so screen
	 * == ADMIN alone cannot tell which admin page is showing.
	 */
	private enum Screen { HOME, LAYOUTS, CAMERA, RESULT, ADMIN }

	/**
	 * Main-looper handler that drives countdown ticks, shot delays, capture timeouts, the idle
	 * reset and the periodic update check; onDestroy clears every callback on it at once.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Posted by armIdle and removed on each rearm, so home() only runs after a full idle period
	 * with no interaction.
	 */
	private final Runnable idleReset = this::home;
	/**
	 * Runs deletions, preview decoding, collage rendering, imports, printing and printer checks
	 * one at a time, so a purge queued at startup finishes before any later render starts.
	 */
	private final ExecutorService work = Executors.newSingleThreadExecutor();
	/**
	 * Separate from work so a slow SMTP exchange never delays collage rendering or file cleanup.
	 */
	private final ExecutorService mailWorker = Executors.newSingleThreadExecutor();
	private BoothSettings settings;
	private PrinterDiscovery printerDiscovery;
	private BoothExports exports;
	private File captureFolder;
	private File exportFolder;
	private Screen screen = Screen.HOME;
	/**
	 * elapsedRealtime at the last onPause, reset to 0 in onResume; 0 therefore means the activity
	 * has not been paused since it was last resumed.
	 */
	private long pausedAt;
	/**
	 * Uptime of the last interaction that rearmed the idle timer, used to rearm at most every 500
	 * ms.
	 */
	private long lastTouch;
	private FrameLayout root;
	private int backgroundColor, surfaceColor, accentColor, textColor, mutedColor;
	private boolean lightAppearance;
	private LinearLayout page;
	private ScrollView pageScroll;
	private LinearLayout content;
	private PreviewView previewView;
	private CameraFramePreview cameraFrame;
	private TextView countdown;
	private Button startCapture;
	private Preview cameraPreview;
	private ImageCapture imageCapture;
	private boolean takingPhotos;
	/**
	 * photos holds the shots of the running series, or the single replacement shot during a
	 * retake; completedPhotos holds the shots of the current result in slot order and is only
	 * replaced once a render succeeds.
	 */
	private final List<Collages.Photo> photos = new ArrayList<>();
	private final List<Collages.Photo> completedPhotos = new ArrayList<>();
	/**
	 * Slot being replaced by a retake, or -1 while a full series is captured; many labels and
	 * branches switch on it being >= 0.
	 */
	private int retakeSlot = -1;
	/**
	 * Rendered collage in exportFolder; non-null only while a result exists. home() and a
	 * successful retake queue the old file for deletion.
	 */
	private File result;
	/**
	 * saved, saving, sending and sent drive the result buttons; showResult is called again after
	 * each one changes.
	 */
	private boolean saved;
	private boolean savedWithPhotos;
	private boolean saving;
	private boolean sending;
	private boolean sent;
	/**
	 * True only when the mirror setting is on and the bound camera faces front; passed to every
	 * Collages.Photo of the series.
	 */
	private boolean mirrorCapture;
	/**
	 * File currently being sent to the printer; while non-null, the idle reset, delete and retake
	 * stay disabled.
	 */
	private File directPrint;
	/**
	 * Files that mails are being sent with. Unlike sending, home() keeps them, so the print
	 * callback leaves such a file to its mail callback.
	 */
	private final Set<File> mailing = new HashSet<>();
	/**
	 * The one dialog show() or showFullScreenPanel currently tracks; opening another dismisses it
	 * first.
	 */
	private Dialog activeDialog;
	/**
	 * Index into Collages.LAYOUTS for the capture in progress and for the result it produced.
	 */
	private int layoutIndex;
	private ProcessCameraProvider cameraProvider;
	/**
	 * Generation counter. Background callbacks compare their captured value with it and discard
	 * their work when a screen change or new capture has advanced it.
	 */
	private long flow;
	/**
	 * Null means no frame; the camera stage then uses the surface color instead of the configured
	 * paper color.
	 */
	private Frames.Choice guestFrame;
	/**
	 * Display order for every layout list; pickers iterate this array instead of LAYOUTS, so each
	 * of the 11 indexes 0–10 appears once.
	 */
	private static final int[] LAYOUT_ORDER = {9, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8};
	/**
	 * Layout whose frames the admin is editing. It is kept in the saved state because framePicker
	 * imports into whatever this holds when the document comes back.
	 */
	private int frameIndex;
	/**
	 * Slot whose aspect ratio the camera preview is currently sized to; tick moves it to the next
	 * slot before each shot.
	 */
	private int previewSlot;
	private ActivityResultLauncher<String[]> framePicker;

	private ActivityResultLauncher<String[]> logoPicker;
	/**
	 * Used only on API 28 and below, where saving to the gallery needs write permission.
	 */
	private ActivityResultLauncher<String> storagePermission;
	private LinearLayout cameraColumn;
	private LinearLayout collageColumn;
	private TextView captureStatus;
	private TextView collageProgress;
	/**
	 * Set by camera() and cleared by begin() on every other screen, so an async preview callback
	 * can tell its screen was replaced by comparing identity.
	 */
	private LayoutPreview liveCollage;
	private LinearLayout captureWorkspace;
	private LinearLayout guestCaptureOptions;
	private Button guestTimerButton, guestFrameButton;
	/**
	 * Orientation tab last shown in the guest picker; home() resets it to the default layout's
	 * orientation.
	 */
	private boolean guestPortrait;
	/**
	 * Remembers the withPhotos flag while the storage permission dialog is open, so the callback
	 * can repeat the same save.
	 */
	private boolean permissionIncludesPhotos;
	/**
	 * Countdown length for the current capture, 0 to 10; restored across restartCapture and
	 * retakes.
	 */
	private int guestSeconds;
	/**
	 * Set by heading() and cleared by begin(); the system back button runs it when no dialog is
	 * open.
	 */
	private Runnable backAction;
	/**
	 * Separate executor for update checks and downloads so they never queue behind file work.
	 */
	private final ExecutorService updates = Executors.newSingleThreadExecutor();
	private Button updateButton;
	private BoothUpdate.Release availableUpdate;
	private boolean checkingUpdate;
	private boolean downloadingUpdate;
	/**
	 * elapsedRealtime of the last finished check, or -1 before any, which makes the first
	 * automatic check run.
	 */
	private long checkedUpdateAt = -1;
	/**
	 * Downloaded APK waiting for the user to grant install permission in system settings; cleared
	 * when that screen returns.
	 */
	private File pendingUpdate;
	private ActivityResultLauncher<Intent> updatePermission;
	/**
	 * Re-posts itself every 15 minutes while resumed but only checks on the home screen;
	 * checkForUpdate applies its own 15-minute throttle as well.
	 */
	private final Runnable periodicUpdateCheck = new Runnable() {
		@Override public void run() {
			if (screen == Screen.HOME) checkForUpdate(false);
			handler.postDelayed(this, 15 * 60_000);
		}
	};

	@Override protected void onCreate(Bundle savedInstance) {
		// Settings and appearance come before super.onCreate so the theme chosen in
		// applyAppearance is set before the window is created.
		settings = new BoothSettings(this);
		applyAppearance();
		super.onCreate(savedInstance);
		// Draws edge to edge; begin() and showFullScreenPanel pad content by the system bar and
		// cutout insets instead.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		updateSystemBars();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Captures and renders live in the cache; the startup purge and renderResult delete
		// anything older than one hour.
		captureFolder = new File(getCacheDir(), "captures");
		exportFolder = new File(getCacheDir(), "exports");
		captureFolder.mkdirs(); exportFolder.mkdirs();
		// BoothExports gets the same single-thread executor, so its saves and imports run in order
		// with the other file work.
		exports = new BoothExports(this, work);

		// After a recreation the frame layout being edited survives; on a fresh start it begins at
		// the default layout.
		frameIndex = savedInstance == null ? settings.layout() : savedInstance.getInt("frameIndex", settings.layout());
		framePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
				uri -> { if (uri != null) importFrame(uri, frameIndex); });

		logoPicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
				uri -> { if (uri != null) importEventLogo(uri); });
		// The result code is ignored; the install permission is checked again directly and the
		// pending APK is opened only if it was granted.
		updatePermission = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Clears pendingUpdate before checking, so a later return from settings cannot
					// reopen the same file.
					File file = pendingUpdate; pendingUpdate = null;
					if (file != null && getPackageManager().canRequestPackageInstalls())
						openInstaller(file);
				});
		storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
				granted -> {
					// The save is repeated only if the guest is still on the result screen; a
					// grant after navigating away does nothing.
					if (granted && screen == Screen.RESULT) saveResult(permissionIncludesPhotos);
					else if (!granted) notifyUser("Speicherzugriff wurde nicht erteilt.");
				});

		// Removes captures and exports older than an hour (3,600,000 ms) left by earlier runs;
		// queued first, so it finishes before any render.
		work.execute(() -> {
			long before = System.currentTimeMillis() - 3_600_000L;
			purge(captureFolder, before); purge(exportFolder, before);
		});
		// The callback is always enabled, so back never finishes the activity: it closes a dialog,
		// runs the screen's back action, or forces PIN setup. On home with a PIN set, back does
		// nothing.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override public void handleOnBackPressed() {
				if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
				else if (backAction != null) backAction.run();
				else if (!settings.hasPin()) setupPin(true);
			}
		});
		home();
		// On first launch the non-cancelable PIN dialog opens on top of home, so the booth cannot
		// be used without a PIN.
		if (!settings.hasPin()) setupPin(true);
	}

	/**
	 * Hides the bars again whenever focus returns, for example after a dialog closes or bars were
	 * revealed by a swipe.
	 */
	@Override public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		if (focused) enterFullscreen(getWindow());
	}
	private void enterFullscreen(Window window) {
		if (window == null) return;
		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
		// Bars can be swiped in briefly but hide again on their own, which keeps guests inside the
		// app.
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		controller.hide(WindowInsetsCompat.Type.systemBars());
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		// Only frameIndex is saved; every other field starts fresh after a recreation.
		outState.putInt("frameIndex", frameIndex);
		super.onSaveInstanceState(outState);
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Camera views are rearranged in place so the bound camera and the running series survive;
		// the target rotation is then refreshed for the next shot.
		if (screen == Screen.CAMERA) { arrangeCaptureWorkspace(); if (imageCapture != null) updateRotation(); }
		// Result, home and picker screens depend on orientation and tablet width, so they are
		// rebuilt; home and picker only when no dialog is showing, to avoid orphaning it. Admin
		// pages are left as they are.
		if (screen == Screen.RESULT && result != null) showResult();
		else if (activeDialog == null || !activeDialog.isShowing()) {
			if (screen == Screen.HOME) home();
			else if (screen == Screen.LAYOUTS) chooseLayout(false);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// Goes home if the pause lasted a full idle period; for example, with a 60 s timeout and a
		// 90 s pause, 90,000 >= 60,000 returns to home.
		if (pausedAt != 0 && screen != Screen.HOME && settings.idleSeconds() > 0 &&
				SystemClock.elapsedRealtime() - pausedAt >= settings.idleSeconds() * 1000L) home();
		pausedAt = 0; armIdle();
		// Removes the pending check, then runs it once now; run() schedules the next one, so
		// exactly one repeating post exists.
		handler.removeCallbacks(periodicUpdateCheck);
		periodicUpdateCheck.run();
	}
	@Override protected void onPause() {
		handler.removeCallbacks(periodicUpdateCheck);
		// Stops both timers while paused; onResume compares pausedAt to decide whether the idle
		// period passed in the background.
		handler.removeCallbacks(idleReset); pausedAt = SystemClock.elapsedRealtime();
		super.onPause();
	}

	@Override protected void onStop() {
		// The camera is bound to this lifecycle and stops with it, so a running series is
		// abandoned: a retake goes back to the unchanged result, a full series goes home.
		if (screen == Screen.CAMERA && takingPhotos) {
			if (retakeSlot >= 0) cancelRetake();
			else home();
		}
		super.onStop();
	}

	@Override protected void onDestroy() {
		// flow++ makes every pending callback treat itself as stale before the handler is cleared
		// and the camera unbound.
		flow++; handler.removeCallbacksAndMessages(null); releaseCamera();
		// Queues deletions on work before shutdown(); shutdown lets already submitted tasks
		// finish, so these files are still removed.
		discardCaptures();
		if (printerDiscovery != null) printerDiscovery.close();
		work.shutdown();
		mailWorker.shutdown();
		updates.shutdown();
		super.onDestroy();
	}

	@Override public void onUserInteraction() {
		super.onUserInteraction();
		long now = SystemClock.uptimeMillis();
		// Rearms the idle timer at most every 500 ms instead of on every touch event.
		if (now - lastTouch > 500) { lastTouch = now; armIdle(); }
	}
	private void armIdle() {
		handler.removeCallbacks(idleReset);
		// No timer on home, while shooting, saving, mailing or printing, or when the timeout is 0;
		// otherwise idleReset fires after idleSeconds without interaction.
		if (settings != null && settings.idleSeconds() != 0 && !takingPhotos && !saving &&
				!sending && directPrint == null && screen != Screen.HOME)
			handler.postDelayed(idleReset, settings.idleSeconds() * 1000L);
	}

	private void home() {
		// Bumps flow and clears capture state so pending ticks, timeouts and renders from the last
		// series are ignored.
		flow++; takingPhotos = false; releaseCamera(); discardCaptures(); retakeSlot = -1;
		guestPortrait = Collages.LAYOUTS[settings.layout()].portrait;
		// The finished collage is deleted in the background unless a mail is still sending or the
		// file is being printed; the mail or print callback deletes it once it sees result has
		// changed.
		if (result != null && !sending && !result.equals(directPrint))
			work.execute(result::delete);
		result = null; saved = false; savedWithPhotos = false; saving = false; sending = false; sent = false;
		if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
		begin(Screen.HOME);
		LinearLayout top = horizontal();
		TextView brand = text(settings.event(), 22, textColor, true);
		// Both the long press on the event name and the Admin button open admin, or force PIN
		// setup if none exists yet.
		Runnable adminAccess = () -> {
			if (settings.hasPin()) unlockAdmin(); else setupPin(true);
		};
		brand.setOnLongClickListener(v -> { adminAccess.run(); return true; });
		LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		brandParams.setMarginEnd(dp(10));
		top.addView(brand, brandParams);
		Button settingsButton = button("Admin", false, adminAccess);
		settingsButton.setContentDescription("Admin, Einstellungen mit PIN");
		top.addView(settingsButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		add(top, 0);
		LinearLayout identity = new LinearLayout(this);
		identity.setOrientation(LinearLayout.VERTICAL); identity.setGravity(Gravity.CENTER_VERTICAL);
		String welcome = settings.welcome();
		// An empty welcome text falls back to the default call to action.
		append(identity, title(welcome.isEmpty() ? "Foto machen" : welcome, tabletLandscape() ? 48 : 38),
				ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		Collages.Layout activeLayout = Collages.LAYOUTS[settings.layout()];
		boolean single = activeLayout.slots.length == 1;
		append(identity, text((single ? "1 Foto" : activeLayout.slots.length + " Fotos") + "  ·  " +
				(activeLayout.portrait ? "Hochformat" : "Querformat"), 20, mutedColor, false),
				ViewGroup.LayoutParams.WRAP_CONTENT, 10);
		// Guests cannot open the camera until an admin PIN exists; the PIN dialog opens instead.
		append(identity, button("Kamera öffnen", true, () -> {
			if (!settings.hasPin()) setupPin(true);
			else openGuestCamera(settings.layout(), Screen.HOME);
		}), ViewGroup.LayoutParams.WRAP_CONTENT, 24);
		append(identity, button(settings.layoutChoice() ? "Hochformat oder Collage wählen" : "Fotoformat ändern",
				false, () -> {
			if (!settings.hasPin()) setupPin(true); else chooseLayout(false);
		}), ViewGroup.LayoutParams.WRAP_CONTENT, 10);
		// Created on every rebuild of home; refreshUpdateButton only shows it when a release is
		// known.
		updateButton = button("Update verfügbar", false, this::offerUpdate);
		append(identity, updateButton, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
		refreshUpdateButton();
		// Automatic and throttled to once per 15 minutes, so rebuilding home does not trigger
		// repeated network checks.
		checkForUpdate(false);
		FrameLayout branding = new FrameLayout(this);
		LinearLayout logoRow = new LinearLayout(this);
		logoRow.setGravity(Gravity.CENTER); logoRow.setPadding(dp(22), dp(12), dp(22), dp(12));
		// BitmapFactory returns null when the logo file is missing or unreadable, which falls
		// through to the template logo and then to a preview of the default layout.
		Bitmap logo = BitmapFactory.decodeFile(settings.logo().getPath());
		Frames.Template preset = settings.template();
		View brandMark;
		if (logo != null) {
			ImageView custom = new ImageView(this);
			brandMark = custom;
			custom.setImageBitmap(logo);
			custom.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else if (preset != null) brandMark = new EventLogoView(this, preset);
		else {
			branding.setBackground(shape(surfaceColor, 26));
			brandMark = new LayoutPreview(this, activeLayout, true);
		}
		brandMark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// On tablets the mark fills the side column's height; elsewhere it is a fixed 150 dp band.
		logoRow.addView(brandMark, new LinearLayout.LayoutParams(0,
				tabletLandscape() ? -1 : dp(150), 1));
		branding.addView(logoRow, new FrameLayout.LayoutParams(-1, -1));
		// Tablet landscape puts the text column and the brand column side by side at equal weight;
		// other devices stack them.
		if (tabletLandscape()) {
			LinearLayout body = horizontal();
			body.addView(identity, new LinearLayout.LayoutParams(0, -1, 1));
			FrameLayout brandSide = new FrameLayout(this);
			brandSide.addView(branding, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
			LinearLayout.LayoutParams side = new LinearLayout.LayoutParams(0, -1, 1);
			side.setMarginStart(dp(24)); body.addView(brandSide, side);
			addTabletBody(body, 16);
		} else {
			add(identity, 18);
			append(content, branding, dp(176), 18);
		}
		armIdle();
	}

	/**
	 * Skips while a check runs and throttles automatic checks to one per 15 minutes; a user
	 * request bypasses the throttle. For example, a check at minute 0 makes an automatic call at
	 * minute 10 return, while one at minute 16 runs.
	 */
	private void checkForUpdate(boolean userRequested) {
		long now = SystemClock.elapsedRealtime();
		if (checkingUpdate) {
			if (userRequested) notifyUser("Es wird bereits nach Updates gesucht.");
			return;
		}
		if (!userRequested && checkedUpdateAt >= 0 && now - checkedUpdateAt < 15 * 60_000) return;
		checkingUpdate = true;
		updates.execute(() -> {
			BoothUpdate.Release release = null;
			boolean reachable = false;
			// reachable means the check finished without throwing; a null release with reachable
			// true means no newer version exists.
			try { release = BoothUpdate.check(this); reachable = true; }
			catch (Exception failure) { Log.w("Privario", "Update check failed", failure); }
			BoothUpdate.Release found = release;
			boolean ok = reachable;
			runOnUiThread(() -> {
				if (isDestroyed()) return;
				checkingUpdate = false; checkedUpdateAt = SystemClock.elapsedRealtime();
				// A failed check keeps the last known release instead of hiding the update button.
				if (ok) availableUpdate = found;
				refreshUpdateButton();
				// Feedback appears only when the user asked from admin and is still there;
				// automatic checks stay silent.
				if (userRequested && screen == Screen.ADMIN) {
					if (!ok) notifyUser("Der Update-Server ist gerade nicht erreichbar.");
					else if (found == null) notifyUser("Privario ist auf dem neuesten Stand.");
					else offerUpdate();
				}
			});
		});
	}
	private void refreshUpdateButton() {
		// The button belongs to home's view tree, so it is updated only while home is showing;
		// other screens rebuild it when they return home.
		if (screen != Screen.HOME || updateButton == null) return;
		updateButton.setVisibility(availableUpdate == null ? View.GONE : View.VISIBLE);
		updateButton.setEnabled(!downloadingUpdate);
		if (availableUpdate != null) updateButton.setText(downloadingUpdate ? "Update wird geladen …"
				: "Update auf " + availableUpdate.name());
	}
	private void offerUpdate() {
		// Captures the release so the dialog installs the version it announced, even if a later
		// check changes availableUpdate.
		BoothUpdate.Release release = availableUpdate;
		if (release == null || downloadingUpdate) return;
		show(dialogBuilder().setTitle("Privario " + release.name() + " installieren?")
				.setMessage("Das Update wird geladen. Anschließend bestätigen Sie die Installation in Android.")
				.setNegativeButton("Später", null)
				.setPositiveButton("Update laden", (d, which) -> downloadUpdate(release)));
	}
	private void downloadUpdate(BoothUpdate.Release release) {
		// The flag blocks a second download and disables the home button until this one finishes.
		if (downloadingUpdate) return;
		downloadingUpdate = true; refreshUpdateButton(); notifyUser("Update wird geladen …");
		updates.execute(() -> {
			File file = null;
			// A null file means the download or its verification failed; the exception is logged
			// and the user sees a generic message.
			try { file = BoothUpdate.download(this, release); }
			catch (Exception failure) { Log.w("Privario", "Update download failed", failure); }
			File apk = file;
			runOnUiThread(() -> {
				if (isDestroyed()) return;
				downloadingUpdate = false; refreshUpdateButton();
				if (apk == null) {
					notifyUser("Das Update konnte nicht geladen oder geprüft werden.");
				} else if (screen != Screen.HOME && screen != Screen.ADMIN) {
					notifyUser("Das Update ist bereit. Öffnen Sie es nach der Aufnahme am Start.");
				} else if (getPackageManager().canRequestPackageInstalls()) openInstaller(apk);
				else allowUpdateInstall(apk);
			});
		});
	}
	private void allowUpdateInstall(File file) {
		show(dialogBuilder().setTitle("Installation einmalig erlauben")
				.setMessage("Android benötigt die Berechtigung, Updates aus Privario zu installieren. "
						+ "Aktivieren Sie „Dieser Quelle vertrauen“ und gehen Sie zurück.")
				.setNegativeButton("Später", null)
				.setPositiveButton("Android-Einstellung öffnen", (d, which) -> {
					// Remembered before leaving for settings so the updatePermission callback can
					// open this APK when the user returns.
					pendingUpdate = file;
					try {
						updatePermission.launch(new Intent(
								android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
								Uri.parse("package:" + getPackageName())));
					} catch (ActivityNotFoundException missing) {
						// Some devices have no such settings screen; the pending file is dropped
						// so a later return does not act on it.
						pendingUpdate = null;
						notifyUser("Android bietet auf diesem Gerät keine Installation aus dieser Quelle an.");
					}
				}));
	}
	private void openInstaller(File file) {
		// The file may have been removed while the user was away in settings; the user is then
		// asked to download again.
		if (!file.isFile()) { notifyUser("Das Update ist abgelaufen. Bitte erneut laden."); return; }
		try {
			// Requires a FileProvider with the authority package name plus ".updates"; the
			// installer gets temporary read access through the URI grant flag.
			Uri uri = FileProvider.getUriForFile(this,
					getPackageName() + ".updates", file);
			startActivity(new Intent(Intent.ACTION_VIEW)
					.setDataAndType(uri, "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		} catch (RuntimeException failure) {
			Log.w("Privario", "Cannot start package installer", failure);
			notifyUser("Android konnte die Installation nicht öffnen.");
		}
	}
	private void chooseLayout(boolean adminDefault) {
		// The admin chooser always starts on the default layout's orientation; the guest chooser
		// starts on the tab last viewed.
		chooseLayout(adminDefault, adminDefault ? Collages.LAYOUTS[settings.layout()].portrait
				: guestPortrait);
	}
	private void chooseLayout(boolean adminDefault, boolean portrait) {
		// Only the guest picker remembers the tab, so admin browsing does not change what guests
		// see first.
		if (!adminDefault) guestPortrait = portrait;
		begin(adminDefault ? Screen.ADMIN : Screen.LAYOUTS);
		// Admins always see every layout; guests see all of them only when layout choice is
		// enabled.
		boolean offerChoice = adminDefault || settings.layoutChoice();
		heading(adminDefault ? "Standardlayout" : offerChoice ? "Format und Layout" : "Fotoformat",
				adminDefault ? "Zurück" : "Zum Start",
				adminDefault ? this::adminCollage : this::home);
		LinearLayout orientation = horizontal();
		Button portraitButton = button(portrait ? "Hochformat ✓" : "Hochformat", portrait,
				() -> { if (!portrait) chooseLayout(adminDefault, true); });
		Button landscapeButton = button(portrait ? "Querformat" : "Querformat ✓", !portrait,
				() -> { if (portrait) chooseLayout(adminDefault, false); });
		portraitButton.setSelected(portrait); landscapeButton.setSelected(!portrait);
		LinearLayout.LayoutParams portraitParams = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		portraitParams.setMarginEnd(dp(8));
		orientation.addView(portraitButton, portraitParams);
		orientation.addView(landscapeButton, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		add(orientation, 10);
		add(text(adminDefault ? "Layout als Standard festlegen" : "Vorschau antippen, um die Kamera zu öffnen",
				17, mutedColor, false), 10);
		List<Integer> indexes = new ArrayList<>();
		// Keeps LAYOUT_ORDER's order but only layouts matching the selected orientation.
		for (int index : LAYOUT_ORDER) if (Collages.LAYOUTS[index].portrait == portrait) indexes.add(index);
		// Without guest choice, one layout is offered per orientation: the default if it matches,
		// otherwise the one whose slot count is closest to the default's, the earlier one winning
		// ties. For example, a 4-slot portrait default on the landscape tab picks the landscape
		// layout with the nearest count. indexes.get(0) assumes each orientation has at least one
		// layout.
		if (!offerChoice) {
			int active = settings.layout();
			Collages.Layout activeLayout = Collages.LAYOUTS[active];
			int best = indexes.get(0);
			for (int candidate : indexes) {
				if (candidate == active) { best = candidate; break; }
				if (Math.abs(Collages.LAYOUTS[candidate].slots.length - activeLayout.slots.length) <
						Math.abs(Collages.LAYOUTS[best].slots.length - activeLayout.slots.length))
					best = candidate;
			}
			indexes = Collections.singletonList(best);
		}
		boolean landscapePicker = !adminDefault && tabletLandscape();
		// Three cells per row on tablet landscape, one with large text, otherwise two.
		int perRow = landscapePicker ? 3 : largeText() ? 1 : 2;
		LinearLayout rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL);
		// Splits the list into rows of perRow; for example, 5 layouts with perRow 2 give rows of
		// 2, 2 and 1.
		for (int rowStart = 0; rowStart < indexes.size(); rowStart += perRow) {
			LinearLayout row = horizontal();
			for (int offset = rowStart; offset < Math.min(rowStart + perRow, indexes.size()); offset++) {
				int index = indexes.get(offset);
				Collages.Layout layout = Collages.LAYOUTS[index];
				LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL);
				cell.setGravity(Gravity.CENTER); cell.setPadding(dp(9), dp(12), dp(9), dp(12));
				GradientDrawable cellBackground = shape(surfaceColor, 16);
				if (adminDefault && index == settings.layout())
					cellBackground.setStroke(dp(2), accentColor);
				cell.setBackground(cellBackground);
				cell.setFocusable(true);
				cell.setContentDescription(layout.name + ", " + shotLabel(layout.slots.length) +
						(adminDefault && index == settings.layout() ? ", Standardlayout" : ""));
				// Admin taps set the default layout and return to the collage settings; guest taps
				// open the camera for that layout.
				cell.setOnClickListener(v -> {
					if (adminDefault) { settings.setLayout(index); adminCollage(); }
					else openGuestCamera(index, Screen.LAYOUTS);
				});
				cell.addView(new LayoutPreview(this, layout, false), landscapePicker
						? new LinearLayout.LayoutParams(-1, 0, 1)
						: new LinearLayout.LayoutParams(-1, dp(105)));
				TextView shots = text(layout.slots.length == 1 ? "Ein Foto" : layout.slots.length + " Fotos",
						21, textColor, true);
				shots.setGravity(Gravity.CENTER);
				cell.addView(shots);
				TextView name = text(layout.name, 16, mutedColor, false);
				name.setGravity(Gravity.CENTER); cell.addView(name);
				markAction(cell);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
						landscapePicker ? ViewGroup.LayoutParams.MATCH_PARENT
								: ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				// Only cells after the first in a row get a start margin, so rows stay flush with
				// the page edges.
				if (offset > rowStart) params.setMarginStart(dp(landscapePicker ? 12 : 8));
				row.addView(cell, params);
			}
			// On tablets each row gets an equal share of the height so all rows fit without
			// scrolling; elsewhere rows stack at natural height.
			if (landscapePicker) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1);
				if (rowStart > 0) params.topMargin = dp(12);
				rows.addView(row, params);
			} else add(row, 12);
		}
		if (landscapePicker) addTabletBody(rows, 12);
		armIdle();
	}
	/**
	 * Guests always start without a frame and with the default countdown capped at 10 s, the
	 * slider's maximum.
	 */
	private void openGuestCamera(int index, Screen origin) {
		cameraOrigin = origin;
		camera(index, null, Math.min(10, settings.seconds()));
	}

	/**
	 * Screen the guest came from; leaving the camera goes back there.
	 */
	private Screen cameraOrigin = Screen.HOME;
	private void leaveCamera() {
		// During a series, leaving asks for confirmation; a retake that has not started returns to
		// the result; otherwise the guest goes back to the origin screen.
		if (takingPhotos) confirmAbort();
		else if (retakeSlot >= 0) cancelRetake();
		else returnFromCamera();
	}
	private void returnFromCamera() {
		if (cameraOrigin == Screen.HOME) { home(); return; }
		// Bumps flow so pending ticks or renders stop, then releases the camera and deletes all
		// shots before showing the picker.
		flow++; takingPhotos = false; releaseCamera(); discardCaptures(); chooseLayout(false);
	}
	private void restartCapture() {
		// home() resets the layout, frame, countdown and orientation, so they are captured first
		// and restored for the fresh series.
		int layout = layoutIndex;
		Frames.Choice frame = guestFrame;
		int seconds = guestSeconds;
		boolean portrait = guestPortrait;
		home(); guestPortrait = portrait; camera(layout, frame, seconds);
	}
	private void camera(int index, Frames.Choice frame, int seconds) {
		// Stores the capture parameters first because later steps read them through the fields,
		// not the arguments.
		layoutIndex = index; guestFrame = frame; guestSeconds = seconds;
		begin(Screen.CAMERA);
		Collages.Layout layout = Collages.LAYOUTS[index];
		heading(retakeSlot >= 0 ? "Foto " + (retakeSlot + 1) + " neu machen"
				: (layout.slots.length == 1 ? "Ein Foto" : layout.slots.length + " Fotos") + " · " +
				(layout.portrait ? "Hochformat" : "Querformat"),
				retakeSlot >= 0 ? "Zum Ergebnis" : cameraOrigin == Screen.LAYOUTS ? "Zur Layoutwahl" : "Zum Start",
				this::leaveCamera);
		// A retake sizes the preview to the slot being replaced from the start; a new series
		// starts at slot 0.
		previewSlot = Math.max(0, retakeSlot);
		captureWorkspace = new LinearLayout(this);
		cameraColumn = new LinearLayout(this); cameraColumn.setOrientation(LinearLayout.VERTICAL);
		collageColumn = new LinearLayout(this); collageColumn.setOrientation(LinearLayout.VERTICAL);
		collageColumn.setBackground(shape(surfaceColor, 20));
		collageColumn.setPadding(dp(16), dp(14), dp(16), dp(14));
		captureWorkspace.addView(cameraColumn); captureWorkspace.addView(collageColumn);
		addTabletBody(captureWorkspace, 12);
		captureStatus = text("Kamera wird geöffnet …", 18, textColor, true);
		captureStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		cameraColumn.addView(captureStatus);
		cameraStage = new FrameLayout(this);
		cameraStage.setBackgroundColor(guestFrame == null ? surfaceColor : settings.background());
		previewView = new PreviewView(this);
		// COMPATIBLE mode uses a TextureView, which follows view transforms such as the negative
		// scaleX openCamera applies to front cameras.
		previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
		previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
		previewView.setContentDescription("Genauer Ausschnitt für Foto " + (previewSlot + 1));
		cameraStage.addView(previewView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
		// Overlay that draws the selected frame over the live preview.
		cameraFrame = new CameraFramePreview(this, layout);
		cameraStage.addView(cameraFrame, new FrameLayout.LayoutParams(-1, -1));
		countdown = text("", 92, 0xffffffff, true); countdown.setGravity(Gravity.CENTER);
		countdown.setShadowLayer(dp(10), 0, dp(2), 0xff000000);
		cameraStage.addView(countdown, new FrameLayout.LayoutParams(-1, -1));
		LinearLayout.LayoutParams stageParams = new LinearLayout.LayoutParams(-1, dp(230));
		stageParams.topMargin = dp(8); stageParams.gravity = Gravity.CENTER_HORIZONTAL;
		cameraColumn.addView(cameraStage, stageParams);
		// Preview sizes depend on measured widths and heights, so the stage is recomputed whenever
		// the camera column's width changes, or its height on tablets.
		cameraColumn.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
			if ((r - l) != (orr - ol) || (tabletLandscape() && (b - t) != (ob - ot))) resizePreview();
		});
		captureStatus.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
			if (tabletLandscape() && (b - t) != (ob - ot)) resizePreview();
		});
		// Disabled until the preview reports it is streaming; openCamera's observer enables it and
		// swaps in startSeries.
		startCapture = button("Kamera wird geöffnet …", true, this::openCamera);
		startCapture.setEnabled(false); guideFooter(startCapture);
		boolean single = layout.slots.length == 1;
		collageProgress = title(single ? "Aufnahme" : "Collage-Vorschau", 21);
		collageProgress.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		collageColumn.addView(collageProgress);
		liveCollage = new LayoutPreview(this, layout, false);
		liveCollage.startLive(settings.background());
		liveCollage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		append(collageColumn, liveCollage, dp(190), 4);
		// A retake keeps the frame of the existing collage, so no frame choice is offered;
		// otherwise it is offered only when this layout has frames.
		boolean frameChoice = retakeSlot < 0 && !settings.frameChoices(index).isEmpty();
		if (single) {
			// A single shot has nothing to assemble, so the collage preview is hidden and a hint
			// takes its place.
			liveCollage.setVisibility(View.GONE);
			append(collageColumn, text(frameChoice ? "Timer und Rahmen können Sie vor dem Foto ändern."
					: "Stellen Sie bei Bedarf den Timer ein.", 17, mutedColor, false),
					ViewGroup.LayoutParams.WRAP_CONTENT, 8);
		}
		guestCaptureOptions = new LinearLayout(this); guestCaptureOptions.setOrientation(LinearLayout.VERTICAL);
		guestTimerButton = button(waitLabel(), false, this::chooseWait);
		append(guestCaptureOptions, guestTimerButton, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		guestFrameButton = button("Rahmen ändern", false, this::chooseGuestFrame);
		if (frameChoice) append(guestCaptureOptions, guestFrameButton, ViewGroup.LayoutParams.WRAP_CONTENT, 8);
		// Must run after cameraStage, cameraFrame, liveCollage and guestFrameButton exist, because
		// it updates all four.
		applyGuestFrame();
		if (retakeSlot >= 0) showRetakePreview();
		arrangeCaptureWorkspace(); armIdle();
		// With permission already granted the camera opens at once; otherwise
		// onRequestPermissionsResult continues from the CAMERA screen.
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera();
		else requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
	}
	private FrameLayout cameraStage;
	private void showRetakePreview() {
		// Copies the shots and captures the preview so the background loop works on a stable
		// snapshot while the guest acts.
		LayoutPreview preview = liveCollage;
		int replacedSlot = retakeSlot;
		List<Collages.Photo> existing = new ArrayList<>(completedPhotos);
		preview.highlightSlot(replacedSlot);
		work.execute(() -> {
			for (int index = 0; index < existing.size(); index++) {
				// The slot being replaced stays empty and highlighted; only the other slots get
				// their existing images.
				if (index == replacedSlot) continue;
				try {
					Bitmap bitmap = existing.get(index).preview(360);
					int slot = index;
					runOnUiThread(() -> {
						// If the guest has left the camera screen or it was rebuilt, the decoded
						// bitmap is recycled instead of shown.
						if (isDestroyed() || screen != Screen.CAMERA || liveCollage != preview)
							bitmap.recycle();
						else preview.setSlotImage(slot, bitmap);
					});
				} catch (IOException | RuntimeException failure) {
					Log.w("Privario", "Retake preview failed", failure);
				}
			}
		});
	}
	/**
	 * Builds the German label; 0 reads as immediate, 1 gets the singular.
	 */
	private String waitLabel() { return "Timer: " + (guestSeconds == 0 ? "sofort" :
			guestSeconds + (guestSeconds == 1 ? " Sekunde" : " Sekunden")); }
	private String takeLabel() {
		if (retakeSlot >= 0) return "Jetzt neu fotografieren";
		return Collages.LAYOUTS[layoutIndex].slots.length == 1 ? "Foto aufnehmen" :
				"Aufnahmeserie starten";
	}
	/**
	 * The slider runs from 0 to 10; the minus and plus buttons step by one and rely on SeekBar
	 * clamping at the ends. Nothing changes until Apply is pressed.
	 */
	private void chooseWait() {
		LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(20), dp(5), dp(20), dp(10));
		TextView label = title("", 24); label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		label.setGravity(Gravity.CENTER); append(body, label, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		SeekBar wait = new SeekBar(this); wait.setMax(10);
		wait.setContentDescription("Sekunden vor dem Foto");
		wait.setProgressTintList(ColorStateList.valueOf(accentColor));
		wait.setThumbTintList(ColorStateList.valueOf(accentColor));
		append(body, wait, dp(56), 2);
		LinearLayout adjusters = horizontal();
		Button minus = button("−", false, () -> wait.setProgress(wait.getProgress() - 1));
		Button plus = button("+", false, () -> wait.setProgress(wait.getProgress() + 1));
		minus.setContentDescription("Eine Sekunde weniger"); plus.setContentDescription("Eine Sekunde mehr");
		LinearLayout.LayoutParams minusParams = new LinearLayout.LayoutParams(0, -2, 1);
		minusParams.setMarginEnd(dp(8));
		adjusters.addView(minus, minusParams);
		adjusters.addView(plus, new LinearLayout.LayoutParams(0, -2, 1));
		append(body, adjusters, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		IntConsumer update = seconds -> {
			label.setText(seconds == 0 ? "Sofort" : seconds + (seconds == 1 ? " Sekunde" : " Sekunden"));
			// The buttons turn off at the range ends, for example minus at 0 and plus at 10.
			minus.setEnabled(seconds > 0); plus.setEnabled(seconds < 10);
		};
		wait.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
				update.accept(progress); armIdle();
			}
			@Override public void onStartTrackingTouch(SeekBar s) {}
			@Override public void onStopTrackingTouch(SeekBar s) {}
		});
		// setProgress does not notify when the value is unchanged, such as 0 on a fresh SeekBar,
		// so the label is set directly as well.
		wait.setProgress(guestSeconds); update.accept(guestSeconds);
		show(dialogBuilder().setTitle("Wie lange soll die Kamera warten?").setView(body)
				.setNegativeButton("Abbrechen", null).setPositiveButton("Übernehmen", (d, w) -> {
					guestSeconds = wait.getProgress(); guestTimerButton.setText(waitLabel()); armIdle();
				}));
	}
	private void chooseGuestFrame() {
		List<Frames.Choice> choices = new ArrayList<>();
		// A null entry first stands for no frame; indexOf returns -1 for an unknown current frame,
		// which Math.max turns into 0.
		choices.add(null); choices.addAll(settings.frameChoices(layoutIndex));
		showFrameGallery(Collages.LAYOUTS[layoutIndex], choices, Math.max(0, choices.indexOf(guestFrame)),
				settings.background(), this::setGuestFrame);
	}
	/**
	 * Shows one large frame preview with previous and next buttons. A null onChoose makes it
	 * view-only; otherwise the confirm button passes the selected choice, possibly null, to
	 * onChoose.
	 */
	private void showFrameGallery(Collages.Layout layout, List<Frames.Choice> choices, int start,
			int background, Consumer<Frames.Choice> onChoose) {
		if (choices.isEmpty()) return;
		armIdle();
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(20), dp(12), dp(20), dp(16)); body.setBackgroundColor(backgroundColor);
		LinearLayout header = horizontal();
		header.addView(button(onChoose == null ? "Schließen" : "Abbrechen", false, () -> {
			armIdle(); if (activeDialog != null) activeDialog.dismiss();
		}), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams title = new LinearLayout.LayoutParams(0, -2, 1);
		title.setMarginStart(dp(14));
		header.addView(title(onChoose == null ? "Rahmenvorschau" : "Rahmen auswählen", 25), title);
		append(body, header, -2, 0);
		// Below 590 dp width the preview and controls stack vertically; wider screens put the
		// controls in a 254 dp side column.
		boolean compact = getResources().getConfiguration().screenWidthDp < 590;
		LinearLayout galleryBody = new LinearLayout(this);
		galleryBody.setOrientation(compact ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1);
		bodyParams.topMargin = dp(12); body.addView(galleryBody, bodyParams);
		FrameLayout previewFrame = new FrameLayout(this);
		previewFrame.setPadding(dp(12), dp(10), dp(12), dp(10));
		previewFrame.setBackground(shape(surfaceColor, 20));
		LayoutPreview preview = new LayoutPreview(this, layout, false);
		preview.inspect(background);
		previewFrame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
		galleryBody.addView(previewFrame, new LinearLayout.LayoutParams(
				compact ? -1 : 0, compact ? 0 : -1, 1));
		LinearLayout controlColumn = new LinearLayout(this);
		controlColumn.setOrientation(LinearLayout.VERTICAL);
		controlColumn.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(
				compact ? -1 : dp(254), -2);
		if (compact) controlParams.topMargin = dp(8);
		else { controlParams.setMarginStart(dp(20)); controlParams.gravity = Gravity.CENTER_VERTICAL; }
		galleryBody.addView(controlColumn, controlParams);
		TextView count = text("", 15, mutedColor, true);
		append(controlColumn, count, -2, 0);
		List<String> names = new ArrayList<>();
		for (Frames.Choice choice : choices) names.add(choice == null ? "Ohne Rahmen" : choice.name());
		TextView name = title("", 24);
		name.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		append(controlColumn, name, -2, 4);
		// One-element array so the click lambdas can read and change the current index.
		int[] selected = {start};
		LinearLayout navigation = horizontal();
		Button previous = button("‹ Voriger", false, this::armIdle);
		Button next = button("Nächster ›", false, this::armIdle);
		previous.setContentDescription("Vorheriger Rahmen");
		next.setContentDescription("Nächster Rahmen");
		LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(0, -2, 1);
		previousParams.setMarginEnd(dp(6));
		navigation.addView(previous, previousParams);
		navigation.addView(next, new LinearLayout.LayoutParams(0, -2, 1));
		// Navigation appears only when there is more than one choice.
		if (choices.size() > 1) append(controlColumn, navigation, -2, 8);
		Button choose = onChoose == null ? null : button("Rahmen übernehmen", true,
				() -> onChoose.accept(choices.get(selected[0])));
		if (choose != null) append(controlColumn, choose, -2, 12);
		// Updates the preview, texts and button states for an index; previous and next are
		// disabled at the ends, so the index never leaves the list.
		IntConsumer show = index -> {
			selected[0] = index; name.setText(names.get(index));
			// Frames are rendered at 1600 px for this large view, compared with 960 on the camera
			// screen and 360 in admin rows.
			preview.setFrame(choices.get(index), 1600);
			preview.setContentDescription("Große Vorschau: " + names.get(index));
			count.setText((index + 1) + " von " + choices.size());
			previous.setEnabled(index > 0); next.setEnabled(index + 1 < choices.size());
			if (choose != null) choose.setText(choices.get(index) == null ? "Keinen Rahmen verwenden"
					: "Rahmen übernehmen");
			armIdle();
		};
		previous.setOnClickListener(v -> show.accept(selected[0] - 1));
		next.setOnClickListener(v -> show.accept(selected[0] + 1));
		show.accept(start);
		showFullScreenPanel(body);
	}
	private void showFullScreenPanel(View body) {
		// Only one dialog is tracked, so any open one is dismissed first.
		if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
		Dialog dialog = new Dialog(this, lightAppearance
				? android.R.style.Theme_Material_Light_NoActionBar
				: android.R.style.Theme_Material_NoActionBar);
		dialog.setContentView(body, new ViewGroup.LayoutParams(-1, -1)); activeDialog = dialog;
		// Clears activeDialog only if it still points to this dialog, so dismissing an old dialog
		// cannot clear its replacement.
		dialog.setOnDismissListener(closed -> { if (activeDialog == dialog) activeDialog = null; });
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowCompat.getInsetsController(window, window.getDecorView())
					.setAppearanceLightStatusBars(lightAppearance);
			WindowCompat.getInsetsController(window, window.getDecorView())
					.setAppearanceLightNavigationBars(lightAppearance);
		}
		// Pads the panel by base spacing plus system bar and cutout insets, since the window draws
		// behind the bars.
		ViewCompat.setOnApplyWindowInsetsListener(body, (view, bars) -> {
			Insets safe = bars.getInsets(WindowInsetsCompat.Type.systemBars()
					| WindowInsetsCompat.Type.displayCutout());
			view.setPadding(dp(20) + safe.left, dp(12) + safe.top,
					dp(20) + safe.right, dp(16) + safe.bottom);
			return bars;
		});
		if (window != null) WindowCompat.setDecorFitsSystemWindows(window, false);
		dialog.show();
		// The window is stretched to full size after show(); the dialog theme would otherwise size
		// it itself.
		if (window != null) window.setLayout(-1, -1);
		enterFullscreen(window); ViewCompat.requestApplyInsets(body);
	}
	private void showFullPhoto(Bitmap bitmap) {
		// Opening the photo counts as interaction, so the idle reset is pushed back before the
		// view appears.
		armIdle();
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(18), dp(12), dp(18), dp(14));
		body.setBackgroundColor(backgroundColor);
		LinearLayout header = horizontal();
		header.addView(button("Schließen", false, () -> {
			armIdle(); if (activeDialog != null) activeDialog.dismiss();
		}));
		LinearLayout.LayoutParams title = new LinearLayout.LayoutParams(0, -2, 1);
		title.setMarginStart(dp(14));
		header.addView(title("Foto ansehen", 25), title);
		append(body, header, -2, 0);
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageBitmap(bitmap);
		image.setContentDescription("Fertiges Foto in großer Ansicht");
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(-1, 0, 1);
		imageParams.topMargin = dp(8);
		body.addView(image, imageParams);
		showFullScreenPanel(body);
	}
	private void setGuestFrame(Frames.Choice choice) {
		// Closes the gallery, then re-applies the frame to every view that shows it.
		guestFrame = choice; if (activeDialog != null) activeDialog.dismiss(); applyGuestFrame();
	}
	private void applyGuestFrame() {
		// Renders the chosen frame once at 960 px and shares it between the collage preview and
		// the camera overlay; apertures give the transparent openings the camera must fill.
		Bitmap frame = Frames.preview(guestFrame, Collages.LAYOUTS[layoutIndex], 960);
		liveCollage.setFrame(guestFrame, frame);
		cameraFrame.setFrame(frame, Frames.apertures(Collages.LAYOUTS[layoutIndex], guestFrame));
		cameraStage.setBackgroundColor(guestFrame == null ? surfaceColor : settings.background());
		// A frame changes the stage proportions, so the preview is resized after the frame is set.
		resizePreview();
		guestFrameButton.setText(guestFrame == null ? "Rahmen auswählen" : "Rahmen: " + guestFrame.name());
	}
	private void arrangeCaptureWorkspace() {
		int orientation = getResources().getConfiguration().orientation;
		boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		boolean tablet = tabletLandscape();
		// Landscape puts the camera and collage columns side by side; portrait stacks them.
		captureWorkspace.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		boolean single = Collages.LAYOUTS[layoutIndex].slots.length == 1;
		// In landscape the camera column gets weight 2.25 against the collage column's 1 for
		// single shots, and 1.5 against 1 for multi-shot layouts.
		cameraColumn.setLayoutParams(new LinearLayout.LayoutParams(landscape ? 0 : -1,
				tablet ? ViewGroup.LayoutParams.MATCH_PARENT : -2, landscape ? (single ? 2.25f : 1.5f) : 0));
		collageColumn.setGravity(single && landscape ? Gravity.CENTER_VERTICAL : Gravity.TOP);
		// A single shot in portrait has no visible collage, so the column is hidden entirely.
		collageColumn.setVisibility(single && !landscape ? View.GONE : View.VISIBLE);
		LinearLayout.LayoutParams collageParams = new LinearLayout.LayoutParams(landscape ? 0 : -1,
				tablet ? ViewGroup.LayoutParams.MATCH_PARENT : -2, landscape ? 1 : 0);
		if (landscape) collageParams.setMarginStart(dp(tablet ? 20 : 12));
		else collageParams.topMargin = dp(12);
		collageColumn.setLayoutParams(collageParams);
		LinearLayout controlColumn = landscape ? collageColumn : cameraColumn;
		// The timer and frame buttons follow the orientation into the collage column (landscape)
		// or the camera column (portrait); a view must be removed from its old parent before it
		// can be added to another.
		if (guestCaptureOptions.getParent() != controlColumn) {
			ViewParent oldParent = guestCaptureOptions.getParent();
			if (oldParent instanceof LinearLayout) {
				((LinearLayout) oldParent).removeView(guestCaptureOptions);
			}
			LinearLayout.LayoutParams captureParams = new LinearLayout.LayoutParams(-1, -2);
			captureParams.topMargin = dp(6);
			controlColumn.addView(guestCaptureOptions, captureParams);
		}
		LinearLayout.LayoutParams preview = (LinearLayout.LayoutParams) liveCollage.getLayoutParams();
		// Tablets share the height by weight; landscape phones clamp screenHeightDp - 245 into
		// 90–180 dp, so 400 dp gives 155 dp; portrait uses 190 dp.
		preview.height = tablet ? 0 : dp(landscape ? Math.max(90, Math.min(180,
				getResources().getConfiguration().screenHeightDp - 245)) : 190);
		preview.weight = tablet ? 1 : 0;
		liveCollage.setLayoutParams(preview); captureWorkspace.requestLayout(); resizePreview();
	}
	private void resizePreview() {
		// Skipped until the column is measured; the layout listeners call this again afterwards.
		if (cameraColumn.getWidth() == 0) return;
		boolean landscape = getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE;
		int screenHeightDp = getResources().getConfiguration().screenHeightDp;
		// Height budget in dp: landscape uses screen height minus the chrome, at least 85;
		// portrait clamps to 160–370. For example, portrait at 700 dp with normal text gives
		// min(370, 410) = 370.
		int height = dp(landscape ? Math.max(85, screenHeightDp - (largeText() ? 235 : 185))
				: Math.max(160, Math.min(370, screenHeightDp - (largeText() ? 350 : 290))));
		// On tablets the stage takes the column's real height minus the status line, at least 60
		// dp.
		if (tabletLandscape() && cameraColumn.getHeight() > 0)
			height = Math.max(dp(60), cameraColumn.getHeight() - captureStatus.getHeight() - dp(8));
		Collages.Layout layout = Collages.LAYOUTS[layoutIndex];
		int stageWidth, stageHeight, captureWidth, captureHeight;
		// A framed single shot gets a stage in the layout's aspect, with the preview covering only
		// the frame's aperture fraction; for example, an aperture 0.8 wide on a 500 px stage gives
		// a 400 px preview.
		if (guestFrame != null && layout.slots.length == 1) {
			RectF aperture = Frames.apertures(layout, guestFrame).slots[0];
			float aspect = (float) layout.width / layout.height;
			stageWidth = Math.max(1, Math.min(cameraColumn.getWidth(), Math.round(height * aspect)));
			stageHeight = Math.max(1, Math.round(stageWidth / aspect));
			captureWidth = Math.max(1, Math.round(stageWidth * aperture.width()));
			captureHeight = Math.max(1, Math.round(stageHeight * aperture.height()));
		} else {
			// Other cases show the preview in the slot's own aspect with an inset border: none
			// without a frame, 10 dp for imported frames and 16 dp for template frames.
			int inset = guestFrame == null ? 0 :
					dp(guestFrame.preset() == null ? 10 : 16);
			float slot = layout.slotAspect(previewSlot);
			// Width is limited by the column and by the height budget times the slot aspect; for
			// example, a 300 px height with aspect 0.75 and a 400 px column gives 225 × 300.
			captureWidth = Math.max(1, Math.min(cameraColumn.getWidth() - inset * 2,
					Math.round((height - inset * 2) * slot)));
			captureHeight = Math.max(1, Math.round(captureWidth / slot));
			stageHeight = captureHeight + inset * 2;
			stageWidth = captureWidth + inset * 2;
		}
		LinearLayout.LayoutParams stageParams = (LinearLayout.LayoutParams) cameraStage.getLayoutParams();
		// Layout params change only on a real difference, because setting them requests a layout
		// that fires the listeners calling this method again.
		if (stageParams.width != stageWidth || stageParams.height != stageHeight) {
			stageParams.width = stageWidth; stageParams.height = stageHeight;
			cameraStage.setLayoutParams(stageParams);
		}
		FrameLayout.LayoutParams captureParams = (FrameLayout.LayoutParams) previewView.getLayoutParams();
		if (captureParams.width != captureWidth || captureParams.height != captureHeight) {
			captureParams.width = captureWidth; captureParams.height = captureHeight;
			previewView.setLayoutParams(captureParams);
		}
		// Tells the overlay where the preview sits and which slot it stands for.
		cameraFrame.setAperture(previewSlot, captureWidth, captureHeight);
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(request, permissions, results);
		// Only the camera request is handled; storage uses its own launcher.
		if (request != CAMERA_REQUEST) return;
		boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
		// From admin, the grant continues the camera picker; elsewhere only the camera screen
		// reacts.
		if (screen == Screen.ADMIN) {
			if (granted) chooseCamera(); else notifyUser("Kamerazugriff wurde nicht erteilt.");
			return;
		}
		if (screen != Screen.CAMERA) return;
		if (granted) openCamera();
		else {
			captureStatus.setText("Für die Aufnahme wird Zugriff auf die Kamera benötigt.");
			startCapture.setText("Kamerazugriff erlauben"); startCapture.setEnabled(true);
			startCapture.setOnClickListener(v -> {
				// If Android still lets the app ask, the prompt repeats; after a permanent denial
				// it returns false, so the app's system settings page opens instead.
				if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
					requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
				} else startActivity(new Intent(
						android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + getPackageName())));
			});
		}
	}

	private void openCamera() {
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST); return;
		}
		startCapture.setEnabled(false);
		startCapture.setText("Kamera wird geöffnet");
		// Each attempt takes a new generation; a listener that arrives after another attempt or a
		// screen change returns without binding.
		long generation = ++flow;
		ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
		future.addListener(() -> {
			if (generation != flow || screen != Screen.CAMERA) return;
			try {
				cameraProvider = future.get();
				CameraInfo selectedCamera = null;
				// The configured camera wins; otherwise the first front camera, else the first camera.
				for (CameraInfo camera : cameraProvider.getAvailableCameraInfos()) {
					// The first camera is always taken; a front camera then replaces a non-front
					// pick, and the configured ID replaces any pick and stops the loop, so an
					// unknown ID falls back to the front-preferring choice.
					if (cameraId(camera).equals(settings.camera()) ||
							(selectedCamera == null || (isFront(camera) && !isFront(selectedCamera))))
						selectedCamera = camera;
					if (cameraId(camera).equals(settings.camera())) break;
				}
				if (selectedCamera == null) throw new IllegalStateException("Keine Kamera gefunden");
				CameraInfo chosen = selectedCamera;
				// Restricts binding to the one camera chosen above by its Camera2 ID.
				CameraSelector selector = new CameraSelector.Builder().addCameraFilter(cameras -> {
					List<CameraInfo> one = new ArrayList<>();
					for (CameraInfo info : cameras)
						if (cameraId(info).equals(cameraId(chosen))) one.add(info);
					return one;
				}).build();
				cameraPreview = new Preview.Builder().build();
				cameraPreview.setSurfaceProvider(previewView.getSurfaceProvider());
				// Minimize-latency mode keeps the gap short between the countdown reaching zero
				// and the exposure.
				imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
						.setFlashMode(settings.flash() ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF).build();
				// Sets the display rotation on both use cases before it is read back for the
				// viewport.
				updateRotation();
				int displayRotation = imageCapture.getTargetRotation();
				// The viewport is 4:3 when the sensor is aligned with the display (0 or 180
				// degrees) and 3:4 otherwise; FILL_CENTER makes preview and capture share the same
				// crop.
				Rational sensorAspect = chosen.getSensorRotationDegrees(displayRotation) % 180 == 0
						? new Rational(4, 3) : new Rational(3, 4);
				ViewPort alignedCapture = new ViewPort.Builder(sensorAspect, displayRotation)
						.setScaleType(ViewPort.FILL_CENTER).build();
				UseCaseGroup cameraGroup = new UseCaseGroup.Builder()
						.setViewPort(alignedCapture).addUseCase(cameraPreview)
						.addUseCase(imageCapture).build();
				// Unbinds anything left from earlier attempts so only this group is attached to
				// the lifecycle.
				cameraProvider.unbindAll();
				cameraProvider.bindToLifecycle(this, selector, cameraGroup);
				resizePreview();
				mirrorCapture = settings.mirror() && isFront(chosen);
				// PreviewView already mirrors front cameras; scaleX -1 undoes that when the mirror
				// setting is off.
				previewView.setScaleX(isFront(chosen) && !mirrorCapture ? -1 : 1);
				captureStatus.setText("Schauen Sie in die Kamera.");
				PreviewView currentPreview = previewView;
				ImageCapture currentCapture = imageCapture;
				// Enables the shutter only while the stream is running. The identity checks ignore
				// updates from an earlier preview or binding, and takingPhotos keeps the button
				// disabled once a series has started.
				currentPreview.getPreviewStreamState().observe(this, state -> {
					if (screen == Screen.CAMERA && previewView == currentPreview && imageCapture == currentCapture && !takingPhotos) {
						boolean streaming = state == PreviewView.StreamState.STREAMING;
						startCapture.setText(streaming ? takeLabel() : "Kamera wird geöffnet …");
						startCapture.setOnClickListener(v -> startSeries());
						startCapture.setEnabled(streaming);
					}
				});
			} catch (Exception failure) {
				// Any failure, including no camera found, unbinds everything and turns the button
				// into a retry that runs openCamera again.
				Log.w("Privario", "Camera binding failed", failure);
				releaseCamera();
				captureStatus.setText("Kamera konnte nicht geöffnet werden. Prüfe die Kamera-Auswahl im Admin-Menü.");
				startCapture.setText("Erneut versuchen");
				startCapture.setOnClickListener(v -> openCamera());
				startCapture.setEnabled(true);
			}
		}, ContextCompat.getMainExecutor(this));
	}

	private void updateRotation() {
		// The display is null until the preview is attached, in which case the previous rotation
		// stays.
		if (previewView.getDisplay() != null) {
			int rotation = previewView.getDisplay().getRotation();
			imageCapture.setTargetRotation(rotation);
			if (cameraPreview != null) cameraPreview.setTargetRotation(rotation);
		}
		resizePreview();
	}
	static String cameraId(CameraInfo info) {
		// Camera2 ID string, used both for matching the configured camera and as the stored
		// setting value.
		return Camera2CameraInfo.from(info).getCameraId();
	}
	private static boolean isFront(CameraInfo info) {
		return info.getLensFacing() == CameraSelector.LENS_FACING_FRONT;
	}
	static String cameraLabel(CameraInfo info) {
		switch (info.getLensFacing()) {
			case CameraSelector.LENS_FACING_FRONT: return "Frontkamera";
			case CameraSelector.LENS_FACING_BACK: return "Rückkamera";
			case CameraSelector.LENS_FACING_EXTERNAL: return "Externe Kamera";
			default: return "Kamera";
		}
	}
	private void releaseCamera() {
		// Removes the stream observer so it cannot re-enable the shutter after the camera is gone.
		if (previewView != null) previewView.getPreviewStreamState().removeObservers(this);
		if (cameraProvider != null) cameraProvider.unbindAll();
		// A null imageCapture tells startSeries and the capture timeout that no camera is bound.
		imageCapture = null; cameraPreview = null;
	}

	private void startSeries() {
		// Ignores taps without a bound camera and repeated taps during a series.
		if (imageCapture == null || takingPhotos) return;
		takingPhotos = true;
		guestCaptureOptions.setVisibility(View.GONE);
		// Scrolls to the top so the countdown over the preview is visible.
		pageScroll.scrollTo(0, 0);
		startCapture.setEnabled(false);
		startCapture.setText("Bitte stillhalten …");
		armIdle();
		// The series gets its own generation, which every tick, timeout and render below checks
		// through isCapture.
		tick(++flow, guestSeconds);
	}

	private void tick(long token, int seconds) {
		// Every scheduled step re-checks the token, so leaving the screen or aborting stops the
		// chain.
		if (!isCapture(token)) return;
		// A retake always shoots its one slot; a series shoots the next empty slot, which is the
		// number of shots taken so far.
		int targetSlot = retakeSlot >= 0 ? retakeSlot : photos.size();
		if (previewSlot != targetSlot) {
			previewSlot = targetSlot;
			previewView.setContentDescription("Genauer Ausschnitt für Foto " + (previewSlot + 1));
			resizePreview();
			// A countdown already gives the resized preview time to settle; at zero seconds the
			// 180 ms delay does that instead.
			if (seconds == 0) {
				// Short pause after switching the preview slot before capturing.
				handler.postDelayed(() -> tick(token, 0), 180);
				return;
			}
		}
		int totalShots = Collages.LAYOUTS[layoutIndex].slots.length;
		String status = retakeSlot >= 0 || totalShots == 1 ? "Bitte in die Kamera schauen." :
				"Foto " + (photos.size() + 1) + " von " + totalShots;
		if (!TextUtils.equals(captureStatus.getText(), status)) captureStatus.setText(status);
		// Counts down once per second; with 3 seconds it shows 3, 2 and 1, then captures on the
		// call with 0.
		if (seconds > 0) { countdown.setText(Integer.toString(seconds));
			handler.postDelayed(() -> tick(token, seconds - 1), 1000); return; }
		// Rotation is refreshed right before the shot so the saved image follows how the device is
		// held now.
		countdown.setText(""); updateRotation();
		File file = new File(captureFolder, UUID.randomUUID() + ".jpg");
		ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
		// The shot count when the shot starts; the 12 s watchdog reports a timeout only if no
		// photo was added since and the same series is still running.
		int expectedPhotos = photos.size();
		handler.postDelayed(() -> {
			if (isCapture(token) && photos.size() == expectedPhotos && imageCapture != null)
				captureFailed("Die Kamera hat zu lange gebraucht. Starte die Serie erneut.",
						new IOException("Camera capture timeout"));
		}, 12_000);
		// Callbacks run on the main executor, so they can touch photos and views directly.
		imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this),
				new ImageCapture.OnImageSavedCallback() {
					@Override public void onImageSaved(ImageCapture.OutputFileResults output) {
						// A shot arriving after the series was cancelled is deleted, not added.
						if (!isCapture(token)) { file.delete(); return; }
						Collages.Photo photo = new Collages.Photo(file, mirrorCapture);
						photos.add(photo);
						// Retakes fill the replaced slot; series shots fill the slot they were
						// started for.
						showShotInCollage(token, photo, retakeSlot >= 0 ? retakeSlot : expectedPhotos);
					}
					@Override public void onError(ImageCaptureException error) {
						file.delete();
						if (isCapture(token)) captureFailed("Aufnahme fehlgeschlagen. Starte die Serie erneut.", error);
					}
				});
	}

	private void showShotInCollage(long token, Collages.Photo photo, int targetSlot) {
		int totalShots = Collages.LAYOUTS[layoutIndex].slots.length;
		// A check mark briefly replaces the countdown while the preview decodes.
		countdown.setText("✓");
		work.execute(() -> {
			Bitmap preview;
			// A failed preview leaves that slot empty but the series continues.
			try { preview = photo.preview(360); }
			catch (IOException | RuntimeException failure) {
				Log.w("Privario", "Photo preview failed", failure); preview = null;
			}
			Bitmap image = preview;
			runOnUiThread(() -> {
				// A stale or aborted series recycles the bitmap instead of showing it.
				if (!isCapture(token)) { if (image != null) image.recycle(); return; }
				liveCollage.fillSlot(targetSlot, image);
				boolean replacing = retakeSlot >= 0;
				if (replacing) liveCollage.highlightSlot(-1);
				collageProgress.setText(replacing ? "Foto " + (targetSlot + 1) + " ersetzt" :
						totalShots == 1 ? "Foto aufgenommen" :
								(targetSlot + 1) + " von " + totalShots + " Fotos aufgenommen");
				// Waits 650 ms, then shoots the next slot or renders; for example, with 4 slots,
				// slot index 3 is last since 3 + 1 == 4. A retake always renders after its one
				// shot.
				if (!replacing && targetSlot + 1 != totalShots) handler.postDelayed(() ->
						tick(token, guestSeconds), 650);
				else handler.postDelayed(() -> { if (isCapture(token)) renderResult(token); }, 650);
			});
		});
	}
	private boolean isCapture(long token) {
		// A step belongs to the running capture only if the generation matches, the camera screen
		// is still shown and a series is active.
		return flow == token && screen == Screen.CAMERA && takingPhotos;
	}

	private void renderResult(long token) {
		captureStatus.setText("Ihr Foto wird vorbereitet …");
		countdown.setText("");
		// The camera is released before rendering, so no further shots can start.
		releaseCamera();
		int layout = layoutIndex;
		int replaced = retakeSlot;
		// A series uses its own shots; a retake copies the finished set and swaps in its single
		// new shot, which is photos.get(0).
		List<Collages.Photo> shots = new ArrayList<>(replaced < 0 ? photos : completedPhotos);
		if (replaced >= 0) shots.set(replaced, photos.get(0));
		File out = new File(exportFolder, "Privario-" + UUID.randomUUID() + ".jpg");
		Frames.Choice frame = guestFrame;
		int paper = settings.background();
		work.execute(() -> {
			try {
				// Only a fresh series purges exports older than an hour before rendering.
				if (replaced < 0) purge(exportFolder, System.currentTimeMillis() - 3_600_000L);
				Collages.render(Collages.LAYOUTS[layout], shots, frame, paper, out);
				runOnUiThread(() -> {
					// If the series was abandoned while rendering, the new collage is deleted.
					if (!isCapture(token)) { out.delete(); return; }
					if (replaced >= 0) {
						// Only after a successful retake are the replaced shot and the old collage
						// removed; the file being printed is left for the print callback.
						deletePhotos(Collections.singletonList(completedPhotos.get(replaced)));
						if (result != null && !result.equals(directPrint))
							work.execute(result::delete);
					}
					// The new shot set becomes the result and the save, send and saved-with-photos
					// flags reset because the collage changed.
					completedPhotos.clear(); completedPhotos.addAll(shots); photos.clear();
					retakeSlot = -1; takingPhotos = false; saved = false; savedWithPhotos = false; sent = false;
					result = out; showResult();
					// Auto-save includes the single photos as well as the collage.
					if (settings.autoSave()) saveResult(true);
				});
			} catch (Exception failure) {
				out.delete();
				runOnUiThread(() -> { if (isCapture(token)) captureFailed("Collage konnte nicht erstellt werden.", failure); });
			}
		});
	}

	private void captureFailed(String message, Exception failure) {
		Log.w("Privario", message, failure);
		// A failed retake goes back to the untouched result; a failed series starts over with the
		// same layout, frame and timer.
		if (retakeSlot >= 0) cancelRetake(); else restartCapture();
		notifyUser(message);
	}
	private void confirmAbort() {
		// Captured when the dialog opens, so the button acts on the mode that was shown.
		boolean replacing = retakeSlot >= 0;
		show(dialogBuilder().setTitle(replacing ? "Neue Aufnahme abbrechen?" : "Serie abbrechen?")
				.setMessage(replacing ? "Die bisherige Collage bleibt erhalten." :
						"Die Aufnahmen dieser Serie werden verworfen.")
				.setNegativeButton("Weiter fotografieren", null)
				.setPositiveButton("Abbrechen", (d, w) -> { if (replacing) cancelRetake();
					else returnFromCamera(); }));
	}
	private void cancelRetake() {
		// Drops only the replacement shots; completedPhotos and the old result stay as they were.
		releaseCamera(); deletePhotos(photos); photos.clear(); retakeSlot = -1; takingPhotos = false;
		showResult();
	}
	private void discardCaptures() {
		deletePhotos(photos); deletePhotos(completedPhotos); photos.clear(); completedPhotos.clear();
	}
	private void deletePhotos(List<Collages.Photo> shots) {
		if (shots.isEmpty()) return;
		// Copies the list because callers clear it right after this returns, before the background
		// deletion runs.
		List<Collages.Photo> deleted = new ArrayList<>(shots);
		work.execute(() -> { for (Collages.Photo shot : deleted) shot.file().delete(); });
	}

	private void showResult() {
		begin(Screen.RESULT);
		boolean single = completedPhotos.size() == 1;
		// Back goes home once saved; before that it asks to delete, and it does nothing while
		// saving, mailing or printing.
		heading(single ? "Ihr Foto ist fertig" : "Ihre Fotos sind fertig",
				() -> { if (saved) home(); else if (!saving && !sending &&
						directPrint == null) confirmDelete(); });
		ImageView image = new ImageView(this);
		image.setContentDescription(single ? "Vorschau des fertigen Fotos" : "Vorschau der fertigen Collage");
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		boolean landscape = tabletLandscape();
		// Phones let the image size itself to its bounds; on tablets it fills a weighted column
		// instead.
		image.setAdjustViewBounds(!landscape);
		int screenHeightDp = getResources().getConfiguration().screenHeightDp;
		// Limits the preview to screen height minus the buttons, clamped to 170–460 dp; an 800 dp
		// screen gives 495, capped at 460.
		image.setMaxHeight(dp(Math.max(170, Math.min(460, screenHeightDp -
				(largeText() ? 340 : 305)))));
		// Decodes the full collage for display; null on failure, which hides the large-view and
		// single-retake buttons.
		Bitmap finished = BitmapFactory.decodeFile(result.getPath());
		image.setImageBitmap(finished);
		LinearLayout actions = new LinearLayout(this);
		actions.setOrientation(LinearLayout.VERTICAL);
		if (landscape) {
			LinearLayout body = horizontal();
			LinearLayout imageColumn = new LinearLayout(this);
			imageColumn.setOrientation(LinearLayout.VERTICAL);
			imageColumn.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
			if (finished != null) {
				append(imageColumn, button("Foto groß ansehen", false,
						() -> showFullPhoto(finished)), -2, 6);
			}
			body.addView(imageColumn, new LinearLayout.LayoutParams(0, -1, 1.25f));
			LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, -1, 1);
			actionParams.setMarginStart(dp(24)); body.addView(actions, actionParams);
			actions.setGravity(Gravity.CENTER_VERTICAL); addTabletBody(body, 12);
		} else {
			add(image, 14);
			if (finished != null) add(button("Foto groß ansehen", false,
					() -> showFullPhoto(finished)), 8);
			add(actions, 0);
		}
		// After saving, the save button becomes a Done button that returns home.
		if (saved) {
			append(actions, text(savedWithPhotos && !single ? "Collage und Einzelfotos sind gespeichert."
					: "In der Galerie gespeichert.", 18, textColor, true), -2, 8);
			Button doneButton = button("Fertig", true, this::home);
			if (landscape) append(actions, doneButton, -2, 8); else guideFooter(doneButton);
		} else {
			Button saveButton = button(saving ? "Wird gespeichert …" :
					"In der Galerie speichern", true, this::saveResult);
			saveButton.setEnabled(!saving);
			if (landscape) append(actions, saveButton, -2, 0); else guideFooter(saveButton);
		}
		String printerAddress = settings.printer();
		// Printing appears only when enabled and a printer address is stored.
		if (settings.print() && !printerAddress.isEmpty()) {
			Button printButton = button(directPrint != null ? "Wird an Drucker gesendet …" :
					single ? "Foto drucken" : "Collage drucken", false, this::printResult);
			printButton.setEnabled(directPrint == null);
			append(actions, printButton, -2, 12);
		}
		// Mail appears only when enabled and the SMTP settings are complete.
		if (settings.mail() && BoothMail.Config.read(settings).configured()) {
			Button mailButton = button(sending ? "E-Mail wird gesendet …" :
					sent ? "E-Mail erneut senden" : "Per E-Mail senden", false, this::sendMail);
			mailButton.setEnabled(!sending);
			append(actions, mailButton, -2, 8);
		}
		// Replacing one photo needs several shots and the decoded collage, because the slot
		// thumbnails are cut from it.
		if (completedPhotos.size() > 1 && finished != null) {
			Button replaceOne = button("Ein Foto noch einmal machen", false,
					() -> chooseRetakeSlot(finished));
			// Retakes are blocked while the current file is being saved, mailed or printed.
			replaceOne.setEnabled(!saving && !sending && directPrint == null);
			append(actions, replaceOne, -2, 8);
		}
		Button replaceButton = button(single ? "Foto noch einmal machen" : "Alle Fotos noch einmal machen",
				false, this::restartCapture);
		replaceButton.setEnabled(!saving && !sending && directPrint == null);
		append(actions, replaceButton, -2, 8);
		// Deletion is only offered before saving; after saving only Done ends the session.
		if (!saved && !saving) {
			Button deleteButton = button(single ? "Foto löschen" : "Fotos löschen", false,
					this::confirmDelete);
			deleteButton.setEnabled(!sending && directPrint == null);
			append(actions, deleteButton, -2, 8);
		}
		armIdle();
	}
	private void printResult() {
		File file = result; String address = settings.printer();
		// Ignores repeat taps while a job runs and taps after printing was turned off or the
		// printer removed.
		if (file == null || directPrint != null || address.isEmpty() || !settings.print()) return;
		boolean portrait = Collages.LAYOUTS[layoutIndex].portrait;
		// directPrint is set before the rebuild so the print, delete and retake buttons show as
		// busy.
		directPrint = file; showResult();
		work.execute(() -> {
			boolean accepted;
			try {
				BoothPrinter.send(BoothPrinter.address(address), file, !portrait); accepted = true;
			} catch (Exception failure) {
				Log.w("Privario", "Direct print did not confirm the job", failure);
				accepted = false;
			}
			boolean ok = accepted;
			runOnUiThread(() -> {
				directPrint = null;
				// If home or a retake replaced the result meanwhile, or the activity is gone, the
				// printed file is deleted here because they skipped it, unless a mail still needs
				// it.
				if ((!file.equals(result) || isDestroyed()) && !mailing.contains(file)) file.delete();
				if (isDestroyed()) return;
				if (screen == Screen.RESULT && result != null) showResult();
				notifyUser(ok ? "Druckauftrag gesendet." : "Druck nicht bestätigt. Bitte prüfen Sie den Drucker.");
			});
		});
	}

	private void chooseRetakeSlot(Bitmap collage) {
		LinearLayout picker = new LinearLayout(this); ViewGroup pickerRoot = picker;
		picker.setOrientation(LinearLayout.VERTICAL);
		picker.setPadding(dp(16), 0, dp(16), dp(10));
		// Slot apertures are fractions of the collage, from the layout and the current frame.
		RectF[] cells = Frames.apertures(Collages.LAYOUTS[layoutIndex], guestFrame).slots;
		boolean landscape = tabletLandscape();
		int columns = landscape ? 3 : 2;
		for (int rowStart = 0; rowStart < cells.length; rowStart += columns) {
			LinearLayout row = horizontal();
			for (int index = rowStart; index < Math.min(rowStart + columns, cells.length); index++) {
				RectF cell = cells[index];
				LinearLayout cellView = new LinearLayout(this); cellView.setOrientation(LinearLayout.VERTICAL);
				cellView.setGravity(Gravity.CENTER); cellView.setPadding(dp(4), dp(4), dp(4), dp(4));
				cellView.setFocusable(true);
				cellView.setContentDescription("Foto " + (index + 1) + " ersetzen");
				int chosenSlot = index;
				cellView.setOnClickListener(v -> {
					if (activeDialog != null) activeDialog.dismiss();
					// Setting retakeSlot before camera() switches the camera screen into
					// single-slot replace mode.
					retakeSlot = chosenSlot; camera(layoutIndex, guestFrame, guestSeconds);
				});
				ImageView thumbnail = new ImageView(this);
				// Scales the fractional aperture to collage pixels; for example, left 0.1 on an
				// 1800 px wide collage gives 180.
				int left = Math.round(cell.left * collage.getWidth());
				int top = Math.round(cell.top * collage.getHeight());
				int right = Math.round(cell.right * collage.getWidth());
				int bottom = Math.round(cell.bottom * collage.getHeight());
				thumbnail.setImageBitmap(Bitmap.createBitmap(collage, left, top, right - left, bottom - top));
				thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cellView.addView(thumbnail, new LinearLayout.LayoutParams(-1, dp(78)));
				cellView.addView(text("Foto " + (index + 1), 15, textColor, true));
				row.addView(cellView, new LinearLayout.LayoutParams(0, -2, 1));
			}
			append(picker, row, -2, 4);
		}
		// Phones get a scrolling grid of two columns; tablets show three columns without
		// scrolling.
		if (!landscape) {
			ScrollView pickerScroll = new ScrollView(this); pickerScroll.addView(pickerRoot);
			pickerRoot = pickerScroll;
		}
		AlertDialog.Builder builder = dialogBuilder()
				.setTitle("Welches Foto ersetzen?").setView(pickerRoot)
				.setNegativeButton("Schließen", null);
		// A saved collage stays in the gallery; saving after the retake adds a new entry.
		if (saved) builder.setMessage("Beim erneuten Speichern entsteht eine neue Version in der Galerie.");
		show(builder);
	}

	private void confirmDelete() {
		File file = result;
		// Deletion is refused once saved, while a save or mail runs, or while this file is
		// printing.
		if (file == null || saved || saving || sending || file.equals(directPrint)) return;
		show(dialogBuilder().setTitle(completedPhotos.size() == 1 ? "Dieses Foto löschen?" : "Diese Fotos löschen?")
				.setMessage("Danach geht es zurück zum Start.")
				.setNegativeButton("Behalten", null)
				.setPositiveButton("Löschen", (d, w) -> {
					// An already missing file counts as deleted; only a failed delete of an
					// existing file keeps the guest here.
					if (file.exists() && !file.delete()) {
						notifyUser("Die Collage konnte nicht gelöscht werden.");
						return;
					}
					home();
					notifyUser("Collage gelöscht.");
				}));
	}

	private void saveResult() { saveResult(false); }
	private void saveResult(boolean withPhotos) {
		if (saved || saving || result == null) return;
		// Up to API 28 gallery saves need write permission; the request is made and the
		// storagePermission callback repeats this call with the remembered flag.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && checkSelfPermission(
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissionIncludesPhotos = withPhotos;
			storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE); return;
		}
		File file = result;
		// saving is set before the rebuild so the button shows progress and the idle timer stays
		// off.
		saving = true; showResult();
		exports.save(file, withPhotos ? completedPhotos : Collections.emptyList(),
				Collages.LAYOUTS[layoutIndex], ok -> {
					// A finished save is ignored if the guest left or the result changed
					// meanwhile; saving then stays set until the next home() resets it.
					if (!file.equals(result) || screen != Screen.RESULT) return;
					saving = false; saved = ok; savedWithPhotos = ok && withPhotos;
					showResult();
					if (!ok) notifyUser("Speichern fehlgeschlagen.");
				});
	}
	private void sendMail() {
		if (sending || result == null) return;
		// The address field is limited to 254 characters.
		EditText address = field("Ihre E-Mail-Adresse", InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254);
		AlertDialog dialog = show(dialogBuilder().setTitle("Foto per E-Mail senden")
				.setMessage("Geben Sie die E-Mail-Adresse ein, an die das Foto geschickt werden soll.")
				.setView(padded(address))
				.setNegativeButton("Abbrechen", null)
				.setPositiveButton("Collage senden", null));
		// A custom listener replaces AlertDialog's automatic dismissal, so an invalid address
		// keeps the dialog open with an error.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			String recipient = address.getText().toString().trim();
			if (!Patterns.EMAIL_ADDRESS.matcher(recipient).matches()) {
				address.setError("Bitte eine gültige E-Mail-Adresse eingeben."); return;
			}
			dialog.dismiss();
			File file = result;
			if (file == null) return;
			// The config is read now; later edits in admin do not affect this send.
			BoothMail.Config config = BoothMail.Config.read(settings);
			sending = true; mailing.add(file); showResult();
			mailWorker.execute(() -> {
				boolean sent;
				try { BoothMail.send(config, recipient, file); sent = true; }
				catch (Exception failure) {
					// Only the exception class is logged, not its message or stack trace.
					Log.w("Privario", "SMTP failure: " + failure.getClass().getSimpleName());
					sent = false;
				}
				boolean ok = sent;
				runOnUiThread(() -> {
					mailing.remove(file);
					// Deletes the file that home skipped while sending, unless it is still printing.
					if (!file.equals(result) && !file.equals(directPrint)) file.delete();
					// Drops the outcome if the activity is gone, the result changed or the guest
					// left the result screen.
					if (isDestroyed() || !file.equals(result) || screen != Screen.RESULT) return;
					// Qualified because the local variable sent hides the field.
					sending = false; MainActivity.this.sent = ok;
					notifyUser(ok ? "Collage gesendet." : "E-Mail konnte nicht gesendet werden.");
					showResult();
				});
			});
		});
	}

	private void unlockAdmin() {
		EditText pin = pinField("Admin-PIN");
		AlertDialog dialog = show(dialogBuilder().setTitle("Admin-Bereich").setView(padded(pin))
				.setNegativeButton("Abbrechen", null).setPositiveButton("Entsperren", null));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			// A running lockout rejects input before the PIN is checked.
			long wait = settings.blockedSeconds();
			if (wait > 0) { pin.setError("Bitte " + wait + " Sekunden warten."); return; }
			String entered = pin.getText().toString();
			if (!settings.verify(entered)) {
				// Checked again after the failed attempt, so the attempt that starts a lockout
				// shows the lockout message.
				long locked = settings.blockedSeconds(); pin.setText("");
				pin.setError(locked > 0 ? "Zu viele Versuche. Bitte 30 Sekunden warten." : "PIN stimmt nicht.");
				return;
			}
			dialog.dismiss(); admin();
		});
	}
	private void setupPin(boolean firstRun) {
		LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
		EditText first = pinField("Neuer PIN"), second = pinField("PIN wiederholen");
		form.addView(first); form.addView(second);
		AlertDialog.Builder builder = dialogBuilder().setTitle(firstRun ? "Admin-PIN einrichten" : "Admin-PIN ändern")
				.setMessage(firstRun ? "Tippe auf dem Startbildschirm auf „Admin“, um die Einstellungen später wieder zu öffnen." :
						"Verwende vier bis acht Ziffern.")
				.setView(padded(form)).setPositiveButton("PIN speichern", null);
		if (!firstRun) builder.setNegativeButton("Abbrechen", null);
		AlertDialog dialog = show(builder);
		// On first run the dialog cannot be dismissed, so a PIN must be set before the booth can
		// be used.
		dialog.setCancelable(!firstRun); dialog.setCanceledOnTouchOutside(!firstRun);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			String pin = first.getText().toString();
			// Accepts exactly 4 to 8 ASCII digits; the field's 8-character limit matches the upper
			// bound.
			if (!pin.matches("[0-9]{4,8}")) { first.setError("Vier bis acht Ziffern eingeben."); return; }
			if (!pin.equals(second.getText().toString())) { second.setError("Die PINs stimmen nicht überein."); return; }
			settings.setPin(pin); dialog.dismiss();
			// First setup continues to the admin menu; a PIN change returns to the page it was
			// started from.
			if (firstRun) admin(); else adminFlow();
		});
	}

	private void admin() {
		begin(Screen.ADMIN);
		heading("Admin", this::home);
		setting("Veranstaltungsprofile", settings.event() + " · aktiv", this::eventProfiles);
		setting("Ablauf & Zeit", "Veranstaltungsname, Timeout und Design", this::adminFlow);
		setting("Kamera", "Kamera, Countdown, Spiegelung und Blitz", this::adminCamera);
		setting("Collagen", "Standardlayout, Rahmen und Hintergrund", this::adminCollage);
		setting("Ausgabe", "Galerie, Druck und E-Mail", this::adminOutput);
		setting("App-Update", "Nach einer neuen Version suchen", () -> checkForUpdate(true));
		add(button("Zum Gastmodus", true, this::home), 20); armIdle();
	}
	private void eventProfiles() {
		begin(Screen.ADMIN); heading("Veranstaltungsprofile", this::admin);
		add(text("Aktiv · " + settings.event(), 18, textColor, true), 14);
		// Lists every profile except the active one; activate returns a new settings object, so
		// appearance and frameIndex are refreshed from it.
		for (BoothSettings.Profile profile : settings.profiles()) if (!profile.id().equals(settings.profileId()))
			setting(profile.name(), "Profil aktivieren", () -> {
				settings = settings.activate(profile.id()); applyAppearance(); updateSystemBars();
				frameIndex = settings.layout(); eventProfiles();
			});
		add(button("Aus Vorlage erstellen", true, this::eventTemplates), 16);
		add(button("Leeres Profil erstellen", false, () -> createEventProfile(null)), 8);
		setting("Event-Design", "Farbwelt und Begrüßung", this::eventDesign);
		setting("Logo für " + settings.event(),
				settings.logo().isFile() ? "Eigenes Logo bearbeiten" :
						settings.template() == null ? "Logo hinzufügen" : "Vorlagenlogo ansehen oder ersetzen",
				this::eventLogo);
		setting("Profil-Einstellungen", "Name, Kamera, Collagen und Ausgabe", this::admin);
		armIdle();
	}
	private void eventTemplates() {
		begin(Screen.ADMIN); heading("Veranstaltungsvorlagen", this::eventProfiles);
		for (Frames.Template template : Frames.TEMPLATES)
			setting(template.name(), template.description() + " · 5 Rahmen",
					() -> previewTemplate(template));
		armIdle();
	}
	private void previewTemplate(Frames.Template template) {
		begin(Screen.ADMIN); heading(template.name(), this::eventTemplates);
		// Creating the profile still asks for a name, prefilled with the template's name.
		add(button("Vorlage verwenden", true, () -> createEventProfile(template)), 12);
		append(content, new EventLogoView(this, template), dp(215), 12);
		add(text(template.description(), 16, mutedColor, false), 8);
		Collages.Layout layout = Collages.LAYOUTS[template.layout()];
		// The empty list means only the template's own frames are shown.
		List<Frames.Choice> choices = Frames.choices(template, Collections.emptyList());
		add(button("Rahmen groß ansehen", false,
				() -> showFrameGallery(layout, choices, 0, template.paper(), null)), 12);
		armIdle();
	}
	private void createEventProfile(Frames.Template template) {
		EditText name = field("Veranstaltungsname", InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 60);
		// Prefills the template's name and selects it, so typing replaces it.
		if (template != null) { name.setText(template.name()); name.setSelectAllOnFocus(true); }
		AlertDialog dialog = show(dialogBuilder().setTitle("Neues Veranstaltungsprofil")
				.setView(padded(name)).setNegativeButton("Abbrechen", null)
				.setPositiveButton("Erstellen", null));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			String value = name.getText().toString().trim();
			// Names are trimmed and must be unique among profiles regardless of case.
			if (value.isEmpty()) { name.setError("Gib einen Namen ein."); return; }
			if (profileNameUsed(value, null)) {
				name.setError("Dieser Profilname wird bereits verwendet."); return;
			}
			try {
				// A failure leaves the dialog open and the active profile unchanged.
				settings = settings.createProfile(value, template); applyAppearance(); updateSystemBars();
				frameIndex = settings.layout(); dialog.dismiss(); eventProfiles();
			} catch (RuntimeException failure) {
				Log.w("Privario", "Cannot create event profile", failure);
				notifyUser("Das Profil konnte nicht erstellt werden.");
			}
		});
	}
	private boolean profileNameUsed(String value, String exceptId) {
		for (BoothSettings.Profile profile : settings.profiles()) {
			// exceptId excludes the profile being renamed; with null, no ID matches, so every
			// profile is checked.
			if (!profile.id().equals(exceptId) && profile.name().equalsIgnoreCase(value)) return true;
		}
		return false;
	}
	private void eventDesign() {
		begin(Screen.ADMIN); heading("Event-Design", this::eventProfiles);
		setting("Farbwelt", EventStyles.palette(settings.eventPalette(), settings.template()).label(),
				this::chooseEventPalette);
		setting("Begrüßung", settings.welcome().isEmpty() ? "Foto machen" : settings.welcome(),
				this::editWelcome);
		setting("Logo", "Vorlagenlogo oder eigener Upload", this::eventLogo);
		armIdle();
	}
	private void chooseEventPalette() {
		begin(Screen.ADMIN); heading("Farbwelt wählen", this::eventDesign);
		String active = settings.eventPalette();
		// The empty ID stands for the template's own palette and is selected when no palette is
		// stored.
		paletteOption("Passend zur Vorlage", "", EventStyles.palette("", settings.template()), active);
		for (EventStyles.Palette palette : EventStyles.PALETTES)
			paletteOption(palette.label(), palette.id(), palette, active);
		armIdle();
	}
	private void paletteOption(String label, String id, EventStyles.Palette palette, String active) {
		LinearLayout option = horizontal();
		boolean selected = id.equals(active);
		GradientDrawable background = shape(surfaceColor, 17);
		if (selected) background.setStroke(dp(2), accentColor);
		option.setBackground(background);
		option.setMinimumHeight(dp(60));
		option.setPadding(dp(13), dp(6), dp(13), dp(6));
		// Each option previews the accent color and the light and dark card colors.
		int[] colors = {palette.accent(), palette.card(), palette.darkCard()};
		for (int color : colors) {
			View swatch = new View(this);
			GradientDrawable drawable = shape(color, 16);
			drawable.setStroke(dp(1), ColorUtils.setAlphaComponent(accentColor, 110));
			swatch.setBackground(drawable);
			swatch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(dp(29), dp(29));
			swatchParams.setMarginEnd(dp(5));
			option.addView(swatch, swatchParams);
		}
		TextView name = text(label + (selected ? " ✓" : ""), 18, textColor, true);
		LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1);
		nameParams.setMarginStart(dp(10));
		option.addView(name, nameParams);
		option.setContentDescription(label + (selected ? ", ausgewählt" : ""));
		option.setFocusable(true); markAction(option);
		option.setOnClickListener(v -> {
			// Writes the palette straight to the preferences and rebuilds the colors, bars and
			// page.
			settings.values.edit().putString("eventPalette", id).apply();
			applyAppearance(); updateSystemBars(); eventDesign();
		});
		add(option, 8);
	}
	private void editWelcome() {
		EditText field = field("Text für den Startbildschirm", InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 60);
		field.setText(settings.welcome());
		show(dialogBuilder().setTitle("Begrüßung")
				.setMessage("Dieser Text steht über der Starttaste.")
				.setView(padded(field)).setNegativeButton("Abbrechen", null)
				.setNeutralButton("Standardtext", (d, w) -> {
					// Removing the key restores the default greeting instead of storing an empty
					// one.
					settings.values.edit().remove("welcome").apply(); eventDesign();
				})
				.setPositiveButton("Speichern", (d, w) -> {
					settings.values.edit().putString("welcome", field.getText().toString().trim()).apply();
					eventDesign();
				}));
	}
	private void eventLogo() {
		begin(Screen.ADMIN); heading("Veranstaltungslogo", this::eventProfiles);
		File logo = settings.logo();
		if (logo.isFile()) {
			ImageView preview = new ImageView(this);
			preview.setImageBitmap(BitmapFactory.decodeFile(logo.getPath()));
			preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			preview.setContentDescription("Vorschau des Veranstaltungslogos");
			append(content, preview, dp(205), 16);
		} else if (settings.template() != null) {
			append(content, new EventLogoView(this, settings.template()), dp(235), 12);
		}
		add(text("Das Logo erscheint im Gastmodus auf dem Startbildschirm.", 16, mutedColor, false), 14);
		add(button(logo.isFile() ? "Eigenes Logo ersetzen" : "Eigenes Logo importieren", true,
				() -> logoPicker.launch(new String[]{"image/png", "image/jpeg"})), 16);
		// With a template, removing the imported logo brings back the template logo, since home()
		// falls back to it.
		if (logo.isFile()) add(button(
				settings.template() == null ? "Logo entfernen" : "Vorlagenlogo verwenden", false,
				() -> show(dialogBuilder().setTitle("Eigenes Logo entfernen?")
						.setNegativeButton("Behalten", null)
						.setPositiveButton("Entfernen", (d, w) -> {
							if (!logo.delete()) notifyUser("Das Logo konnte nicht entfernt werden.");
							eventLogo();
						}))), 8);
		armIdle();
	}

	private void importEventLogo(Uri uri) {
		// Captures the profile and generation, so the page is refreshed only if the admin is still
		// on it for the same profile.
		BoothSettings active = settings;
		long token = flow;
		work.execute(() -> {
			// The temporary file is deleted in finally whether the import succeeds or not.
			File temporary = new File(getFilesDir(), "logo-import-" + UUID.randomUUID() + ".png");
			try {
				exports.importLogo(uri, temporary, active.logo());
				runOnUiThread(() -> {
					if (isDestroyed()) return;
					if (screen == Screen.ADMIN && settings == active && flow == token) eventLogo();
					notifyUser("Veranstaltungslogo gespeichert.");
				});
			} catch (IOException | RuntimeException failure) {
				Log.w("Privario", "Logo import failed", failure);
				runOnUiThread(() -> { if (!isDestroyed())
					notifyUser("Das Logo konnte nicht importiert werden."); });
			} finally { temporary.delete(); }
		});
	}
	private void adminFlow() {
		begin(Screen.ADMIN);
		heading("Ablauf & Zeit", this::admin);
		// Renaming the event also renames the active profile, so the name is checked against the
		// other profiles.
		setting("Veranstaltungsname", settings.event(),
				() -> editTextSetting("event", "Veranstaltungsname", "Privario", 60));
		// Timeouts range from 0 (off) to 86,400 s, one day.
		setting("Inaktivitäts-Timeout", settings.idleSeconds() == 0 ? "Aus" :
				settings.idleSeconds() + " Sekunden", () ->
				editSeconds("idle", "Inaktivitäts-Timeout", settings.idleSeconds(), 86_400,
						"Nach dieser Zeit ohne Eingabe kehrt die App zum Start zurück. "
								+ "Gib 0 ein, um den Timeout auszuschalten.", this::adminFlow));
		setting("Erscheinungsbild", appearanceLabel(settings.appearance()), this::chooseAppearance);
		setting("Admin-PIN ändern", "Vier bis acht Ziffern", () -> setupPin(false)); armIdle();
	}
	private void adminCamera() {
		begin(Screen.ADMIN); heading("Kamera", this::admin);
		setting("Kamera auswählen", settings.camera().isEmpty() ? "Automatisch · Frontkamera bevorzugt" :
				"Geräte-ID " + settings.camera(), this::chooseCamera);
		// Older stored values above 10 are shown and edited as 10, the guest slider's maximum.
		int due = Math.min(10, settings.seconds());
		setting("Countdown-Vorgabe", due == 0 ? "Sofort" : due + " Sekunden",
				() -> editSeconds("seconds", "Countdown-Vorgabe", due, 10,
						"Gäste können diese Vorgabe am Regler vor der Aufnahme ändern.", this::adminCamera));
		// Toggles write to the preferences as soon as they change; openCamera and the next capture
		// read them.
		toggle("Frontkamera-Fotos spiegeln", "mirror", settings.mirror());
		toggle("Blitz verwenden, sofern vorhanden", "flash", settings.flash()); armIdle();
	}
	private void adminCollage() {
		begin(Screen.ADMIN); heading("Collagen", this::admin);
		Collages.Layout active = Collages.LAYOUTS[settings.layout()];
		setting("Standardlayout", active.name + (active.portrait ? " · Hochformat" : " · Querformat"),
				() -> chooseLayout(true));
		toggle("Gäste dürfen das Layout wählen", "layoutChoice", settings.layoutChoice());
		setting("Eigene Rahmen", "PNG oder SVG · Gäste können einen Rahmen wählen", this::frameLayouts);
		setting("Hintergrundfarbe", "Zwischen den Fotos", this::chooseBackground); armIdle();
	}
	private void adminOutput() {
		begin(Screen.ADMIN); heading("Ausgabe", this::admin);
		toggle("Collage und Einzelfotos automatisch speichern", "autoSave", settings.autoSave());
		toggle("Drucken anbieten", "print", settings.print());
		setting("Direktdrucker", settings.printer().isEmpty() ? "Netzwerkdrucker suchen oder Adresse eingeben" :
				settings.printerName(), this::printerSetup);
		toggle("E-Mail anbieten", "mail", settings.mail());
		setting("E-Mail einrichten", BoothMail.Config.read(settings).configured() ?
				"SMTP eingerichtet · Server und Nachricht bearbeiten" : "SMTP-Server, Absender und Nachricht",
				this::mailSettings);
		armIdle();
	}
	private void printerSetup() {
		// begin() closes the previous discovery, and any new screen closes this one.
		begin(Screen.ADMIN); heading("Drucker einrichten", this::adminOutput);
		add(text("Verbinde Tablet und Drucker mit demselben lokalen Netzwerk.", 18, mutedColor, false), 12);
		TextView status = text("Drucker werden gesucht …", 18, mutedColor, false);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		add(status, 18);
		LinearLayout found = new LinearLayout(this); found.setOrientation(LinearLayout.VERTICAL);
		add(found, 4);
		Button retry = button("Erneut suchen", false, this::printerSetup);
		retry.setVisibility(View.GONE); add(retry, 12);
		add(button("Adresse manuell eingeben", false, this::printerSettings), 12);
		if (!settings.printer().isEmpty()) {
			add(text("Aktiver Drucker  ·  " + settings.printerName(), 18, textColor, true), 12);
			add(button("Drucker entfernen", false, () -> show(dialogBuilder()
					.setTitle("Direktdrucker entfernen?").setNegativeButton("Abbrechen", null)
					.setPositiveButton("Entfernen", (d, w) -> { settings.setPrinter("", ""); printerSetup(); }))), 8);
		}
		Set<URI> discovered = new HashSet<>();
		printerDiscovery = new PrinterDiscovery(this, handler, printer -> {
			// Each printer address appears once, however often discovery reports it.
			if (!discovered.add(printer.address())) return;
			status.setText("Drucker zum Einrichten antippen");
			Button choice = button(printer.name(), false, () -> connectPrinter(printer));
			choice.setContentDescription(printer.name() + " einrichten");
			append(found, choice, -2, 8);
		}, () -> {
			if (discovered.isEmpty())
				status.setText("Keine Drucker gefunden. Prüfe das Netzwerk oder gib die Adresse ein.");
			retry.setVisibility(View.VISIBLE);
		});
		printerDiscovery.start(); armIdle();
	}
	private void connectPrinter(PrinterDiscovery.Printer printer) {
		AlertDialog dialog = show(dialogBuilder().setTitle(printer.name())
				.setMessage("Drucker wird geprüft …").setNegativeButton("Abbrechen", null));
		work.execute(() -> {
			boolean ok = checkPrinter(printer.address());
			runOnUiThread(() -> {
				// Closing the dialog cancels the setup; a late check result is then ignored.
				if (isDestroyed() || !dialog.isShowing()) return;
				if (ok) { dialog.dismiss(); savePrinter(printer.address(), printer.name()); }
				else {
					dialog.setMessage("Dieser Drucker konnte nicht eingerichtet werden. "
							+ "Prüfe das Netzwerk oder gib seine IPP-Adresse manuell ein.");
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Schließen");
				}
			});
		});
	}
	private boolean checkPrinter(URI address) {
		// Querying the printer's format counts as the connection test; any I/O or parse failure
		// means unusable.
		try { BoothPrinter.format(address); return true; }
		catch (IOException | RuntimeException failure) {
			Log.w("Privario", "Printer check failed", failure);
			return false;
		}
	}
	private void savePrinter(URI address, String name) {
		// Saving a working printer also turns on the print option.
		settings.setPrinter(address.toASCIIString(), name);
		settings.values.edit().putBoolean("print", true).apply();
		adminOutput(); notifyUser("Direktdrucker eingerichtet.");
	}

	private void printerSettings() {
		EditText value = field("IPP-Adresse oder IP des Druckers", InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_VARIATION_URI, 512);
		value.setText(settings.printer());
		LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
		append(form, text("Tablet und Drucker müssen sich im selben erreichbaren Netzwerk befinden. "
				+ "Eine IP-Adresse verwendet standardmäßig /ipp/print.", 16, mutedColor, false),
				ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		append(form, value, ViewGroup.LayoutParams.WRAP_CONTENT, 8);
		TextView status = text("", 16, textColor, false);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		append(form, status, ViewGroup.LayoutParams.WRAP_CONTENT, 6);
		AlertDialog dialog = show(dialogBuilder().setTitle("Direktdrucker einrichten")
				.setView(padded(form)).setNegativeButton("Abbrechen", null)
				.setPositiveButton("Prüfen und speichern", null));
		Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		save.setOnClickListener(v -> {
			URI address;
			// Parsing runs on the main thread and rejects text that is not a valid address.
			try { address = BoothPrinter.address(value.getText().toString().trim()); }
			catch (URISyntaxException missing) {
				value.setError("Gib eine IP oder eine Adresse wie ipp://192.168.1.50/ipp/print ein.");
				return;
			}
			// Inputs stay disabled during the check so the address cannot change under it.
			save.setEnabled(false); value.setEnabled(false);
			status.setText("Drucker wird geprüft …"); armIdle();
			work.execute(() -> {
				boolean ok = checkPrinter(address);
				runOnUiThread(() -> {
					if (isDestroyed() || !dialog.isShowing()) return;
					if (ok) { dialog.dismiss(); savePrinter(address, address.getHost()); }
					else {
						status.setText("Kein kompatibler Drucker gefunden. Adresse und Netzwerk prüfen.");
						value.setEnabled(true); save.setEnabled(true);
					}
				});
			});
		});
	}

	private void chooseCamera() {
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
			return;
		}
		// Bumps flow so a late listener after leaving admin does not open the picker.
		long token = ++flow;
		ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
		future.addListener(() -> {
			if (token != flow || screen != Screen.ADMIN) return;
			try {
				List<CameraInfo> cameras = future.get().getAvailableCameraInfos();
				if (cameras.isEmpty()) { notifyUser("Android meldet keine verfügbaren Kameras."); return; }
				// Entry 0 is automatic selection and is stored as an empty camera setting; entry n
				// maps to camera n - 1.
				String[] labels = new String[cameras.size() + 1]; labels[0] = "Automatisch · Frontkamera bevorzugt";
				int current = 0;
				for (int index = 0; index < cameras.size(); index++) {
					CameraInfo camera = cameras.get(index);
					labels[index + 1] = cameraLabel(camera) + " · ID " + cameraId(camera);
					if (cameraId(camera).equals(settings.camera())) current = index + 1;
				}
				show(dialogBuilder().setTitle("Kamera auswählen")
						.setSingleChoiceItems(labels, current, (dialog, selected) -> {
							settings.values.edit().putString("camera", selected == 0 ? "" :
									cameraId(cameras.get(selected - 1))).apply();
							dialog.dismiss(); adminCamera();
						}).setNegativeButton("Schließen", null));
			} catch (Exception failure) {
				Log.w("Privario", "Cannot enumerate cameras", failure);
				notifyUser("Kameras konnten nicht geladen werden.");
			}
		}, ContextCompat.getMainExecutor(this));
	}

	private void frameLayouts() {
		begin(Screen.ADMIN); heading("Rahmen verwalten", this::adminCollage);
		add(text("Wähle das Layout, für das du Rahmen hinterlegen möchtest.", 16, mutedColor, false), 8);
		for (int index : LAYOUT_ORDER) {
			Collages.Layout layout = Collages.LAYOUTS[index];
			// Shows how many frames each layout has for guests to choose from.
			int custom = settings.frameChoices(index).size();
			setting(layout.name, (layout.portrait ? "Hochformat" : "Querformat") +
					" · " + custom + " Rahmen", () -> frameDetails(index));
		}
		armIdle();
	}
	private void frameDetails(int index) {
		// Remembers the layout so the file picker's result imports into this one.
		frameIndex = index; begin(Screen.ADMIN);
		Collages.Layout layout = Collages.LAYOUTS[index];
		heading("Rahmen · " + layout.name, this::frameLayouts);
		add(text("PNG mit transparenten Bildflächen oder statisches SVG. "
				+ "Ideales Format " + layout.width + " × " + layout.height + " Pixel.", 16, mutedColor, false), 8);
		add(button("Rahmen importieren", true, () -> framePicker.launch(new String[]{
				"image/png", "image/svg+xml", "application/xml", "text/xml"})), 16);
		List<Frames.Choice> custom = settings.frameChoices(index);
		if (!custom.isEmpty()) add(button("Rahmen groß ansehen", false,
				() -> showFrameGallery(layout, custom, 0, settings.background(), null)), 10);
		for (Frames.Choice frame : custom) {
			LayoutPreview preview = new LayoutPreview(this, layout, false);
			preview.setFrame(frame, 360);
			LinearLayout row = horizontal(); row.setBackground(shape(surfaceColor, 16));
			row.setPadding(dp(12), dp(8), dp(12), dp(8));
			row.addView(preview, new LinearLayout.LayoutParams(dp(92), dp(64)));
			row.addView(text(frame.name(), 16, textColor, true), new LinearLayout.LayoutParams(0, -2, 1));
			// Only file-backed frames can be removed; template frames have no file.
			if (frame.file() != null) row.addView(button("Entfernen", false, () -> show(dialogBuilder()
					.setTitle("Rahmen entfernen?").setNegativeButton("Behalten", null)
					.setPositiveButton("Entfernen", (d, w) -> {
						if (!frame.file().delete())
							notifyUser("Rahmen konnte nicht entfernt werden.");
						frameDetails(index);
					}))));
			add(row, 8);
		}
		armIdle();
	}
	private void importFrame(Uri uri, int layoutIndex) {
		BoothSettings active = settings; long token = flow;
		work.execute(() -> {
			File temporary = new File(getFilesDir(), "frame-import-" + UUID.randomUUID() + ".png");
			try {
				// At most 16 frames per layout; the 17th import fails with the generic import
				// message.
				if (active.frames(layoutIndex).size() >= 16) throw new IOException("Zu viele Rahmen");
				// The file's display name becomes the frame name; without one it falls back to
				// "Rahmen".
				String name = "Rahmen"; try (Cursor cursor = getContentResolver()
						.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
					if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
				}
				exports.importFrame(uri, Collages.LAYOUTS[layoutIndex], temporary,
						active.newFrame(layoutIndex, name));
				runOnUiThread(() -> {
					if (isFinishing() || isDestroyed()) return;
					notifyUser("Rahmen gespeichert.");
					// The page refreshes only if the admin is still viewing this layout of the
					// same profile with no navigation since.
					if (screen == Screen.ADMIN && settings == active && token == flow && frameIndex == layoutIndex) frameDetails(layoutIndex);
				});
			} catch (IOException | RuntimeException failure) {
				Log.w("Privario", "Frame import failed", failure);
				runOnUiThread(() -> { if (!isFinishing() && !isDestroyed())
					notifyUser("Import fehlgeschlagen. Prüfe Dateiformat, Seitenverhältnis und Anzahl der Rahmen."); });
			} finally { temporary.delete(); }
		});
	}

	private void applyAppearance() {
		String choice = settings.appearance();
		// The system setting follows the device's night mode; explicit light or dark override it.
		boolean night = (getResources().getConfiguration().uiMode &
				Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		boolean light = choice.equals("light") || (choice.equals("system") && !night);
		lightAppearance = light; setTheme(light ? R.style.Theme_Booth_Light : R.style.Theme_Booth);
		EventStyles.Palette palette = EventStyles.palette(settings.eventPalette(), settings.template());
		backgroundColor = light ? palette.paper() : palette.darkPaper();
		surfaceColor = light ? palette.card() : palette.darkCard();
		accentColor = light ? palette.accent() : palette.darkAccent(); textColor = light ? 0xff25231f : 0xfffcf7ed;
		// Secondary text blends 25% of the way from the text color toward the background.
		mutedColor = ColorUtils.blendARGB(textColor, backgroundColor, .25f);
	}
	private void updateSystemBars() {
		// From API 35 the window always draws behind the bars and these color calls have no
		// effect, so they are skipped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			getWindow().setStatusBarColor(backgroundColor);
			getWindow().setNavigationBarColor(backgroundColor);
		}
		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
				getWindow(), getWindow().getDecorView());
		// Light bar icons go with the light appearance and dark icons with the dark one, to stay
		// readable.
		controller.setAppearanceLightStatusBars(lightAppearance);
		controller.setAppearanceLightNavigationBars(lightAppearance);
		enterFullscreen(getWindow());
	}
	private static String appearanceLabel(String appearance) {
		switch (appearance) { case "light": return "Hell"; case "dark": return "Dunkel"; default: return "System"; }
	}
	private void chooseAppearance() {
		String[] values = {"system", "light", "dark"}, labels = {"System", "Hell", "Dunkel"};
		// An unknown stored value gives -1, which leaves no entry checked.
		int selected = Arrays.asList(values).indexOf(settings.appearance());
		show(dialogBuilder().setTitle("Erscheinungsbild")
				.setSingleChoiceItems(labels, selected, (d, which) -> {
					settings.setAppearance(values[which]); d.dismiss(); applyAppearance(); updateSystemBars(); adminFlow();
				}).setNegativeButton("Schließen", null));
	}
	private void chooseBackground() {
		String[] labels = {"Creme", "Weiß", "Schwarz", "Salbei", "Puderrosa", "Nachtblau"};
		int[] values = {0xfffaf5ec, 0xffffffff, 0xff171717, 0xffc7d2bf, 0xffefccd2, 0xff192a42};
		// Defaults to the first color when the stored one is not in the list.
		int selected = 0; for (int i = 0; i < values.length; i++) if (values[i] == settings.background()) selected = i;
		show(dialogBuilder().setTitle("Hintergrundfarbe")
				.setSingleChoiceItems(labels, selected, (d, which) -> {
					settings.values.edit().putInt("background", values[which]).apply(); d.dismiss(); adminCollage();
				}).setNegativeButton("Schließen", null));
	}

	private void mailSettings() {
		begin(Screen.ADMIN);
		heading("E-Mail einrichten", this::adminOutput);
		add(text("Trage die SMTP-Daten deines Mailanbieters ein. Manche Anbieter verlangen ein App-Passwort.",
				16, mutedColor, false), 8);
		BoothMail.Config values = BoothMail.Config.read(settings);
		EditText host = field("z. B. smtp.example.org", InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_VARIATION_URI, 253);
		// Existing values are prefilled except the password, which is never shown; an empty
		// password field keeps the stored secret.
		host.setText(values.host());
		EditText port = field("Port", InputType.TYPE_CLASS_NUMBER, 5);
		port.setText(Integer.toString(values.port()));
		Switch tls = new Switch(this);
		tls.setText("Direktes TLS · meist Port 465");
		tls.setTextColor(textColor);
		tls.setMinHeight(dp(48));
		tls.setChecked(values.implicitTls());
		// Switching TLS swaps only the standard ports 587 and 465; any other port is left alone.
		tls.setOnCheckedChangeListener((button, enabled) -> {
			String choice = port.getText().toString();
			if (choice.equals("587") || choice.equals("465"))
				port.setText(enabled ? "465" : "587");
		});
		EditText user = field("SMTP-Benutzername", InputType.TYPE_CLASS_TEXT, 254);
		user.setText(values.user());
		EditText password = field(values.secret().isEmpty() ? "Passwort oder App-Passwort"
				: "Leer lassen, um es zu behalten",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 250);
		EditText sender = field("Absenderadresse",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254);
		sender.setText(values.sender());
		EditText subject = field("Betreff", InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 150);
		subject.setText(values.subject());
		EditText body = field("Nachricht",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 1200);
		body.setMinLines(3); body.setText(values.body());
		labeled("SMTP-Server", host); labeled("Port", port); add(tls, 4);
		add(text("Bei ausgeschaltetem Schalter ist STARTTLS erforderlich.", 14, mutedColor, false), 0);
		labeled("Benutzername", user); labeled("Passwort", password);
		labeled("Absenderadresse", sender); labeled("Betreff", subject);
		labeled("Nachricht", body);
		add(button("SMTP-Daten speichern", true, () -> {
			String server = host.getText().toString().trim();
			String account = user.getText().toString().trim(), from = sender.getText().toString().trim();
			String newPassword = password.getText().toString();
			// Allows only a bare host name of letters, digits, dots and hyphens that starts and
			// ends with a letter or digit; "smtp.example.org" passes, while a scheme, port or
			// "a..b" fails.
			if (!server.matches("(?i)[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?") || server.contains("..")) {
				host.setError("Servername ohne http:// oder Port eingeben."); return; }
			// Text that is not a number stays 0 and falls into the range error.
			int smtpPort = 0; try { smtpPort = Integer.parseInt(port.getText().toString()); } catch (NumberFormatException ignored) {}
			if (smtpPort < 1 || smtpPort > 65535) { port.setError("Port zwischen 1 und 65535 eingeben."); return; }
			if (account.isEmpty()) { user.setError("SMTP-Benutzernamen eingeben."); return; }
			if (newPassword.isEmpty() && values.secret().isEmpty()) { password.setError("Passwort eingeben."); return; }
			if (!Patterns.EMAIL_ADDRESS.matcher(from).matches()) {
				sender.setError("Gültige Absenderadresse eingeben."); return; }
			try {
				// A new password is encrypted before storing; an empty field reuses the stored
				// secret unchanged.
				String secret = newPassword.isEmpty() ? values.secret() : BoothMail.encrypt(newPassword);
				settings.values.edit().putString("smtpHost", server).putInt("smtpPort", smtpPort)
						.putBoolean("smtpImplicitTls", tls.isChecked())
						.putString("smtpUser", account).putString("smtpSecret", secret)
						.putString("smtpSender", from)
						.putString("mailSubject", subject.getText().toString().trim())
						.putString("mailBody", body.getText().toString()).apply();
				hideKeyboard(password);
				// Rebuilds the page so the test and delete buttons reflect the saved settings.
				notifyUser("SMTP-Daten gespeichert."); mailSettings();
			} catch (Exception failure) { notifyUser("Das Passwort konnte nicht sicher gespeichert werden."); }
		}), 18);
		if (values.configured()) {
			// Tests the saved settings read when the page was built, not unsaved edits in the
			// fields.
			Button test = button("Gespeicherte Verbindung testen", false, () -> {});
			test.setOnClickListener(v -> {
				test.setEnabled(false); test.setText("Verbindung wird geprüft …");
				mailWorker.execute(() -> {
					boolean ok;
					try { BoothMail.test(values); ok = true; }
					catch (Exception e) { Log.w("Privario", "SMTP test failure: " + e.getClass().getSimpleName()); ok = false; }
					boolean passed = ok;
					// Updates the button only while it is still attached, so leaving the page
					// during the test changes nothing.
					runOnUiThread(() -> { if (!isDestroyed() && test.isAttachedToWindow()) {
						test.setEnabled(true); test.setText("Gespeicherte Verbindung testen");
						notifyUser(passed ? "SMTP-Anmeldung erfolgreich." : "Verbindung fehlgeschlagen. Prüfe Server, TLS, Port und Zugangsdaten.");
					}});
				});
			});
			add(test, 10);
			add(button("SMTP-Daten löschen", false, () -> show(dialogBuilder()
					.setTitle("SMTP-Daten löschen?").setNegativeButton("Abbrechen", null)
					.setPositiveButton("Löschen", (d, w) -> { settings.values.edit()
							.remove("smtpHost").remove("smtpPort").remove("smtpImplicitTls")
							.remove("smtpUser").remove("smtpSecret")
							.remove("smtpSender").putBoolean("mail", false).apply(); mailSettings(); }))), 10);
		}
		armIdle();
	}
	private void labeled(String label, EditText field) {
		// Each field gets a small label above it.
		add(text(label, 14, mutedColor, true), 14); add(field, 4);
	}
	private void hideKeyboard(View view) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private void editTextSetting(String key, String title, String fallback, int max) {
		EditText field = field(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, max);
		// The stored value is prefilled, or the given fallback when nothing is stored.
		field.setText(settings.values.getString(key, fallback));
		AlertDialog dialog = show(dialogBuilder().setTitle(title).setView(padded(field))
				.setNegativeButton("Abbrechen", null)
				.setPositiveButton("Speichern", null));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			String name = field.getText().toString().trim();
			if (name.isEmpty()) { field.setError("Bitte einen Namen eingeben."); return; }
			// The value must not match another profile's name, ignoring case; the active profile
			// is excluded.
			if (profileNameUsed(name, settings.profileId())) {
				field.setError("Dieser Profilname wird bereits verwendet."); return;
			}
			settings.values.edit().putString(key, name).apply(); dialog.dismiss(); adminFlow();
		});
	}
	private void editSeconds(String key, String title, int current, int max, String message,
			Runnable onSaved) {
		EditText field = field("Sekunden", InputType.TYPE_CLASS_NUMBER, 5);
		field.setText(Integer.toString(current)); field.setSelectAllOnFocus(true);
		AlertDialog dialog = show(dialogBuilder().setTitle(title).setMessage(message).setView(padded(field))
				.setNegativeButton("Abbrechen", null).setPositiveButton("Speichern", null));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			// Anything unparsable becomes -1 and fails the range check; for example, with max 10,
			// both 12 and empty input show the error.
			int seconds = -1; try { seconds = Integer.parseInt(field.getText().toString()); } catch (NumberFormatException ignored) {}
			if (seconds < 0 || seconds > max) { field.setError("Gib eine Zahl zwischen 0 und " + max + " ein."); return; }
			settings.values.edit().putInt(key, seconds).apply(); dialog.dismiss(); onSaved.run();
		});
	}

	private void begin(Screen next) {
		// Every screen change closes printer discovery, bumps flow so callbacks from the old
		// screen are ignored, and clears the old back action.
		if (printerDiscovery != null) { printerDiscovery.close(); printerDiscovery = null; }
		flow++; screen = next; backAction = null;
		// Views belonging to the camera screen are released so async preview work can detect the
		// change.
		if (next != Screen.CAMERA) liveCollage = null;
		root = new FrameLayout(this); root.setBackgroundColor(backgroundColor);
		ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true);
		scroller.setClipToPadding(false);
		page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
		pageScroll = scroller;
		scroller.setVerticalScrollBarEnabled(true);
		page.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
		root.addView(page, new FrameLayout.LayoutParams(-1, -1));
		FrameLayout canvas = new FrameLayout(this);
		scroller.addView(canvas, new FrameLayout.LayoutParams(-1, -2));
		content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(18), dp(12), dp(18), dp(24));
		canvas.addView(content, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		// Caps the content width to 720 dp, or 1180 dp on tablet landscape outside admin, centred;
		// for example, a 1000 px canvas at density 2 gets min(1440, 1000) = 1000.
		canvas.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			LinearLayout body = (LinearLayout) canvas.getChildAt(0);
			boolean wide = next != Screen.ADMIN && tabletLandscape();
			int maxWidth = Math.min(dp(wide ? 1180 : 720), r - l);
			if (maxWidth > 0 && body.getLayoutParams().width != maxWidth) {
				body.getLayoutParams().width = maxWidth; body.requestLayout();
			}
		});
		// Pads by system bars, cutouts and the keyboard, so focused fields remain visible above
		// it.
		ViewCompat.setOnApplyWindowInsetsListener(root, (view, bars) -> {
			Insets safe = bars.getInsets(WindowInsetsCompat.Type.systemBars()
					| WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
			page.setPadding(safe.left, safe.top, safe.right, safe.bottom);
			return bars;
		});
		setContentView(root); ViewCompat.requestApplyInsets(root);
	}
	private boolean tabletLandscape() {
		Configuration config = getResources().getConfiguration();
		// Needs landscape, at least 840 × 580 dp and a font scale under 1.8; larger fonts keep the
		// stacked phone layout.
		return config.orientation == Configuration.ORIENTATION_LANDSCAPE &&
				config.screenWidthDp >= 840 && config.screenHeightDp >= 580 && config.fontScale < 1.8f;
	}
	/**
	 * On tablet landscape, body is given exactly the scroll view's height minus the other children
	 * and margins, so the page fits without scrolling; elsewhere it wraps its content.
	 */
	private void addTabletBody(View body, int spacing) {
		LinearLayout parent = content;
		ScrollView parentScroll = pageScroll;
		append(parent, body, tabletLandscape() ? dp(400) : -2, spacing);
		Runnable fit = () -> {
			// The captured content and scroll view stop the listeners once begin() has built a
			// newer page.
			if (content != parent || pageScroll != parentScroll || parentScroll.getHeight() == 0) return;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (tabletLandscape()) {
				// For example, a 700 px viewport with 24 px padding, a 100 px header and 24 px of
				// margins leaves 552 px for body.
				height = parentScroll.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
				for (int index = 0; index < parent.getChildCount(); index++) {
					View child = parent.getChildAt(index);
					if (child.getVisibility() == View.GONE) continue;
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
					height -= params.topMargin + params.bottomMargin;
					if (child != body) height -= child.getHeight();
				}
				height = Math.max(0, height);
			}
			if (body.getLayoutParams().height != height) {
				body.getLayoutParams().height = height; body.requestLayout();
			}
		};
		parentScroll.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> fit.run());
		parent.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> fit.run());
		// Runs once after the first layout pass, and again on each later layout change.
		body.post(fit);
	}
	private boolean largeText() {
		// Large text means a font scale of at least 1.3 or a width below 350 dp.
		return getResources().getConfiguration().fontScale >= 1.3f ||
				getResources().getConfiguration().screenWidthDp < 350;
	}
	private TextView title(String value, int size) {
		TextView view = text(value, size, textColor, true);
		// Marks titles as headings for screen readers.
		ViewCompat.setAccessibilityHeading(view, true);
		return view;
	}

	private void heading(String value, Runnable back) { heading(value, "Zurück", back); }
	private void heading(String value, String backText, Runnable back) {
		backAction = back;
		// With large text on phones the back button gets its own row above the title.
		Button button = button(backText, false, back); if (largeText() && !tabletLandscape()) {
			LinearLayout row = horizontal();
			row.addView(button, new LinearLayout.LayoutParams(-2, -2)); add(row, 0);
			add(title(value, 28), 8);
		} else {
			LinearLayout row = horizontal(); row.addView(button, new LinearLayout.LayoutParams(-2, -2));
			LinearLayout.LayoutParams label = new LinearLayout.LayoutParams(0, -2, 1);
			label.setMarginStart(dp(12));
			row.addView(title(value, 29), label); add(row, 0);
		}
	}
	private void guideFooter(Button button) {
		// The footer sits below the scroll view in page, so its button stays visible while the
		// content scrolls.
		FrameLayout footer = new FrameLayout(this); footer.setBackgroundColor(backgroundColor);
		footer.setPadding(dp(18), dp(8), dp(18), dp(8));
		footer.addView(button, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
		footer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			// The button spans the footer minus padding, at most 684 dp.
			int width = Math.min(dp(684), r - l - dp(36));
			if (width > 0 && button.getLayoutParams().width != width) {
				button.getLayoutParams().width = width; button.requestLayout();
			}
		});
		page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
	}

	private void markAction(View view) {
		ViewCompat.setScreenReaderFocusable(view, true);
		ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
			@Override public void onInitializeAccessibilityNodeInfo(View host,
					AccessibilityNodeInfoCompat info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				// Screen readers announce these rows and cells as buttons.
				info.setClassName(Button.class.getName());
			}
		});
	}

	private void setting(String label, String value, Runnable action) {
		LinearLayout row = horizontal(); row.setBackground(shape(surfaceColor, 14));
		row.setPadding(dp(14), dp(12), dp(14), dp(12)); row.setMinimumHeight(dp(66));
		LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
		texts.addView(text(label, 18, textColor, true));
		texts.addView(text(value, 16, mutedColor, false));
		row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
		row.addView(text(" ›", 24, accentColor, false));
		row.setContentDescription(label + ", " + value); row.setFocusable(true);
		// The whole row is one focusable element announced as label and value.
		markAction(row); row.setOnClickListener(v -> action.run()); add(row, 8);
	}
	private void toggle(String label, String key, boolean fallback) {
		Switch control = new Switch(this); control.setText(label); control.setTextColor(textColor);
		control.setTextSize(18); control.setSwitchPadding(dp(12)); control.setBackground(shape(surfaceColor, 14));
		control.setPadding(dp(14), dp(8), dp(14), dp(8)); control.setMinHeight(dp(62));
		// The current value is given by the caller; the key is written on every change.
		control.setChecked(fallback);
		control.setOnCheckedChangeListener((v, checked) -> settings.values.edit().putBoolean(key, checked).apply());
		add(control, 8);
	}
	private TextView text(String value, int size, int color, boolean bold) {
		TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color);
		if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
	}
	private Button button(String value, boolean primary, Runnable action) {
		Button button = new Button(this);
		button.setAllCaps(false); button.setText(value); button.setTextSize(primary ? 20 : 18);
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		button.setMinHeight(dp(primary ? 64 : 56));
		button.setPadding(dp(14), dp(10), dp(14), dp(10));
		int radius = primary ? 22 : 16;
		// Secondary buttons get a border blended 34% toward the text color.
		int border = ColorUtils.blendARGB(surfaceColor, textColor, .34f);
		ColorStateList rippleColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(
				primary ? backgroundColor : accentColor, 45));
		StateListDrawable visibleState = new StateListDrawable();
		visibleState.addState(new int[]{-android.R.attr.state_enabled},
				shape(ColorUtils.blendARGB(surfaceColor, backgroundColor, .32f), radius));
		// Disabled buttons use muted text; enabled primary buttons use the background color on the
		// accent fill.
		button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
				new int[]{mutedColor, primary ? backgroundColor : textColor}));
		GradientDrawable surface = shape(primary ? accentColor : surfaceColor, radius);
		if (primary) {
			surface.setOrientation(GradientDrawable.Orientation.TL_BR);
			surface.setColors(new int[]{accentColor,
					ColorUtils.blendARGB(accentColor, lightAppearance ? 0xff000000 : 0xffffffff, .13f)});
		} else {
			surface.setStroke(dp(1), border);
		}
		GradientDrawable focusedSurface = shape(primary ? accentColor : surfaceColor, radius);
		focusedSurface.setStroke(dp(3), primary ? textColor : accentColor);
		// Focused buttons get a thicker outline so keyboard and switch navigation stays visible.
		visibleState.addState(new int[]{android.R.attr.state_focused}, focusedSurface);
		visibleState.addState(new int[]{}, surface);
		// Removes the elevation animator so the custom background draws without a shadow change on
		// press.
		button.setStateListAnimator(null);
		button.setBackground(new RippleDrawable(rippleColor, visibleState, null));
		button.setOnClickListener(v -> action.run()); return button;
	}
	private LinearLayout horizontal() {
		LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
	}
	private void add(View view, int top) { append(content, view, -2, top); }
	private void append(LinearLayout parent, View view, int height, int top) {
		// Children fill the parent's width; height and top margin come from the caller.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
		params.topMargin = dp(top); parent.addView(view, params);
	}
	private EditText field(String hint, int type, int max) {
		EditText field = new EditText(this); field.setHint(hint); field.setInputType(type);
		// The length filter caps input at max characters, even for pasted text.
		field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
		field.setTextColor(textColor); field.setHintTextColor(mutedColor); field.setTextSize(18);
		field.setMinHeight(dp(56));
		return field;
	}
	private EditText pinField(String hint) {
		return field(hint, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 8);
	}
	private FrameLayout padded(View child) {
		FrameLayout box = new FrameLayout(this); box.setPadding(dp(24), dp(4), dp(24), dp(6));
		box.addView(child, new FrameLayout.LayoutParams(-1, -2)); return box;
	}
	private AlertDialog.Builder dialogBuilder() {
		// Dialog themes follow the app's light or dark appearance.
		return new AlertDialog.Builder(this, lightAppearance
				? android.R.style.Theme_Material_Light_Dialog_Alert
				: android.R.style.Theme_Material_Dialog_Alert);
	}
	private AlertDialog show(AlertDialog.Builder builder) {
		// Dismisses the previous dialog, tracks the new one and re-hides the bars for its window.
		if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
		AlertDialog dialog = builder.show();
		enterFullscreen(dialog.getWindow());
		activeDialog = dialog;
		dialog.setOnDismissListener(closed -> { if (activeDialog == dialog) activeDialog = null; });
		return dialog;
	}
	private GradientDrawable shape(int color, int radius) {
		GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
		drawable.setCornerRadius(dp(radius)); return drawable;
	}
	/**
	 * Converts dp to pixels and rounds; for example, 18 dp at density 2.625 gives 47 px.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

	/**
	 * Singular for one photo, count plus plural otherwise.
	 */
	private static String shotLabel(int count) { return count == 1 ? "1 Foto" : count + " Fotos"; }
	private void notifyUser(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	/**
	 * Deletes plain files older than before, or all files when before is 0; subfolders are left
	 * alone, and a missing folder returns quietly.
	 */
	private static void purge(File folder, long before) {
		File[] files = folder.listFiles();
		if (files == null) return;
		for (File file : files) if (file.isFile() && (before == 0 || file.lastModified() < before)) file.delete();
	}
}
