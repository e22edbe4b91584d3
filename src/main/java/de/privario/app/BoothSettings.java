/*
 * Keeps booth configuration in SharedPreferences and the app's files folder, split into
 * device-wide and per-profile parts. The "booth" store holds the profile list, the active profile,
 * the printer, the appearance and the PIN data. Each extra profile has its own
 * "booth-profile-<id>" store and "profile-<id>" folder. The standard profile shares the device
 * store and the files root. An instance stays bound to one profile; activate and createProfile
 * return a new one and record it as active.
 */
package de.privario.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class BoothSettings {
    private static final String STANDARD = "standard";
    private final Context context;
    private final SharedPreferences device;
    /**
     * Settings of the bound profile; for the standard profile this is the device store itself.
     */
    final SharedPreferences values;
    private final File files;
    private final String profileId;

    BoothSettings(Context context) {
        this(context, context.getSharedPreferences("booth", Context.MODE_PRIVATE)
                .getString("activeProfile", STANDARD));
    }

    /**
     * An id missing from the stored list falls back to the standard profile.
     */
    private BoothSettings(Context context, String profileId) {
        this.context = context;
        device = context.getSharedPreferences("booth", Context.MODE_PRIVATE);
        this.profileId = profileIds().contains(profileId) ? profileId : STANDARD;
        values = preferences(this.profileId);
        files = this.profileId.equals(STANDARD) ? context.getFilesDir()
                : new File(context.getFilesDir(), "profile-" + this.profileId);
    }

    private SharedPreferences preferences(String id) {
        return id.equals(STANDARD) ? device
                : context.getSharedPreferences("booth-profile-" + id, Context.MODE_PRIVATE);
    }

    /**
     * Works on a copy, so adding ids here or in createProfile never changes the set handed out by
     * SharedPreferences.
     */
    private Set<String> profileIds() {
        var profiles = new HashSet<>(device.getStringSet("profiles", Collections.emptySet()));
        profiles.add(STANDARD);
        return profiles;
    }

    /**
     * Profiles with equal names, for example two left at the default Privario, are ordered by id,
     * which keeps the list stable.
     */
    List<Profile> profiles() {
        var result = new ArrayList<Profile>();
        for (var id : profileIds())
            result.add(new Profile(id, preferences(id).getString("event", "Privario")));
        result.sort(Comparator.comparing(Profile::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Profile::id));
        return result;
    }

    String profileId() {
        return profileId;
    }

    /**
     * This instance is unchanged and callers must switch to the returned one. The validated id is
     * what gets saved, so an unknown id is stored as standard.
     */
    BoothSettings activate(String id) {
        var active = new BoothSettings(context, id);
        device.edit().putString("activeProfile", active.profileId).apply();
        return active;
    }

    /**
     * The folder is made first, so a failure throws before any preference is written. A template
     * also sets the template id and a background colour taken from its paper.
     */
    BoothSettings createProfile(String name, Frames.Template template) {
        var id = UUID.randomUUID().toString();
        if (!new File(context.getFilesDir(), "profile-" + id).mkdirs())
            throw new IllegalStateException("Profilordner konnte nicht erstellt werden");
        var preferences = preferences(id).edit().putString("event", name);
        if (template != null) preferences.putString("template", template.id())
                .putInt("background", template.paper());
        preferences.apply();
        var ids = profileIds();
        ids.add(id);
        device.edit().putStringSet("profiles", ids).apply();
        return activate(id);
    }

    File logo() {
        return new File(files, "event-logo.png");
    }

    String eventPalette() {
        return values.getString("eventPalette", "");
    }

    String welcome() {
        return values.getString("welcome", "");
    }

    String event() {
        return values.getString("event", "Privario");
    }

    int layout() {
        return values.getInt("startLayout", 10);
    }

    void setLayout(int value) {
        values.edit().putInt("startLayout", value).apply();
    }

    int seconds() {
        return values.getInt("seconds", 3);
    }

    int idleSeconds() {
        return values.getInt("idle", 120);
    }

    int background() {
        return values.getInt("background", 0xFFFAF5EC);
    }

    String camera() {
        return values.getString("camera", "");
    }

    boolean layoutChoice() {
        return values.getBoolean("layoutChoice", true);
    }

    /**
     * The printer is device-wide and shared by all profiles, unlike the profile-based getters
     * around it.
     */
    String printer() {
        return device.getString("directPrinter", "");
    }

    String printerName() {
        return device.getString("directPrinterName", printer());
    }

    void setPrinter(String value, String name) {
        device.edit().putString("directPrinter", value).putString("directPrinterName", name).apply();
    }

    boolean print() {
        return values.getBoolean("print", true);
    }

    boolean mail() {
        return values.getBoolean("mail", false);
    }

    boolean mirror() {
        return values.getBoolean("mirror", true);
    }

    boolean flash() {
        return values.getBoolean("flash", false);
    }

    boolean autoSave() {
        return values.getBoolean("autoSave", false);
    }

    String appearance() {
        return device.getString("appearance", "system");
    }

    void setAppearance(String value) {
        device.edit().putString("appearance", value).apply();
    }

    Frames.Template template() {
        return Frames.template(values.getString("template", ""));
    }

    List<Frames.Choice> frameChoices(int count) {
        return Frames.choices(template(), frames(count));
    }

    /**
     * The legacy frame-<count>.png file comes first, followed by frame-<count>--*.png files sorted
     * by name while ignoring case. The -- in the prefix stops count 1 from matching frames for 10.
     * listFiles returns null for a missing folder, which leaves only the legacy file.
     */
    List<File> frames(int count) {
        var result = new ArrayList<File>();
        var legacy = new File(files, "frame-" + count + ".png");
        if (legacy.isFile()) result.add(legacy);
        var prefix = framePrefix(count);
        var custom = files.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".png"));
        if (custom != null) {
            Arrays.sort(custom, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            result.addAll(Arrays.asList(custom));
        }
        return result;
    }

    /**
     * Finds a free name without creating the file. With count 2, "Hochzeit.SVG" becomes
     * frame-2--Hochzeit.png, or frame-2--Hochzeit (2).png if that name is taken. Slashes,
     * backslashes and control characters become spaces, an empty name becomes Rahmen, and names
     * are cut to 45 characters.
     */
    File newFrame(int count, String requestedName) {
        var name = requestedName.replaceFirst("(?i)\\.(svg|png)$", "")
                .replaceAll("[/\\\\\\p{Cntrl}]", " ").trim();
        if (name.isEmpty()) name = "Rahmen";
        if (name.length() > 45) name = name.substring(0, 45);
        var prefix = framePrefix(count);
        var result = new File(files, prefix + name + ".png");
        for (var n = 2; result.exists(); n++)
            result = new File(files, prefix + name + " (" + n + ").png");
        return result;
    }

    /**
     * Reverses the naming of newFrame: frame-2--Hochzeit (2).png gives Hochzeit (2). Legacy files
     * without -- are labelled Standardrahmen.
     */
    static String frameName(File file) {
        var name = file.getName();
        var marker = name.indexOf("--");
        if (marker < 0) return "Standardrahmen";
        return name.substring(marker + 2, name.length() - 4);
    }

    private static String framePrefix(int count) {
        return "frame-" + count + "--";
    }

    boolean hasPin() {
        return device.contains("pin");
    }

    /**
     * Each PIN gets a fresh 24-byte salt. Setting a PIN also clears the failure count and any
     * lockout.
     */
    void setPin(String pin) {
        var salt = new byte[24];
        new SecureRandom().nextBytes(salt);
        device.edit()
                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("pin", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
                .remove("failures").remove("lockedUntil").apply();
    }

    /**
     * While locked it returns false without checking the PIN, and such attempts don't count. The
     * fifth failure in a row locks the PIN for 30 seconds and resets the counter. A success clears
     * both.
     */
    boolean verify(String pin) {
        if (blockedSeconds() > 0) return false;
        var salt = Base64.decode(device.getString("salt", ""), Base64.DEFAULT);
        var expected = Base64.decode(device.getString("pin", ""), Base64.DEFAULT);
        if (MessageDigest.isEqual(expected, hash(pin, salt))) {
            device.edit().remove("failures").remove("lockedUntil").apply();
            return true;
        }
        var failures = device.getInt("failures", 0) + 1;
        if (failures >= 5) {
            device.edit().remove("failures")
                    .putLong("lockedUntil", System.currentTimeMillis() + 30_000)
                    .apply();
        } else device.edit().putInt("failures", failures).apply();
        return false;
    }

    long blockedSeconds() {
        var until = device.getLong("lockedUntil", 0);
        // Rounds up to whole seconds: 1,500 ms left gives (1500 + 999) / 1000 = 2, while an
        // expired or absent lock gives 0.
        return Math.max(0, (until - System.currentTimeMillis() + 999) / 1_000);
    }

    /**
     * PBKDF2-HMAC-SHA256 with 120,000 iterations and a 256-bit output. The spec's copy of the PIN
     * is wiped even if derivation fails.
     */
    private static byte[] hash(String pin, byte[] salt) {
        var spec = new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }

    record Profile(String id, String name) {
    }
}
