/*
 * Holds one process-wide license status that status(context, key) updates by asking its
 * LicenseVerifier. setInstance installs a verifier only if no instance exists yet. If getInstance
 * runs first, it creates a default built with LicenseVerifier(null), and any later setInstance
 * call is ignored. Both status fields are volatile so other threads see the latest value.
 */
package app.crop;

import android.content.Context;

public final class AppStatusManager {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_VERIFIED = 2;
    public static final int STATUS_INVALID = 3;

    public volatile int status = STATUS_PENDING;
    public volatile int cachedStatus = STATUS_PENDING;

    public static volatile AppStatusManager instance;
    public final LicenseVerifier validator;

    public AppStatusManager(LicenseVerifier validator) {
        this.validator = validator;
    }

    public static void setInstance(LicenseVerifier validator) {
        synchronized (AppStatusManager.class) {
            // The first instance wins; later calls change nothing, including calls made after
            // getInstance has created its default.
            if (instance != null) return;
            instance = new AppStatusManager(validator);
        }
    }

    public static AppStatusManager getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first read skip the lock
        // once an instance exists.
        if (instance == null) {
            synchronized (AppStatusManager.class) {
                if (instance == null) {
                    instance = new AppStatusManager(new LicenseVerifier(null));
                }
            }
        }
        return instance;
    }

    public void status(Context context, String licenseKey) {
        if (context == null) {
            status = STATUS_INVALID;
            return;
        }
        // A null, empty or whitespace-only key is marked invalid without calling the verifier.
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            status = STATUS_INVALID;
            return;
        }
        boolean isValid = validator.verifyLicense(context, licenseKey);
        status = isValid ? STATUS_VERIFIED : STATUS_INVALID;
        // Only a completed verification updates cachedStatus; the early returns above leave it at
        // its previous value.
        cachedStatus = status;
    }
}
