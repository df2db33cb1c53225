package compat;

import android.security.keystore.KeyGenParameterSpec;

public final class KeyGenCompat {
    /** Asks for a StrongBox-backed key (P and later). */
    public static KeyGenParameterSpec.Builder apply(KeyGenParameterSpec.Builder builder) {
        return builder.setIsStrongBoxBacked(true);
    }
}
