/*
 * Keeps named credentials in private SharedPreferences, each value encrypted with AES-GCM under a
 * key held in the Android Keystore and created on first use. put and putAll encrypt and write in a
 * single commit, and remove any name whose value is empty. get decrypts, returning an empty string
 * for anything absent or unreadable. All public methods are synchronized and share the active
 * flag: once deactivateAndClear runs, reads return empty and writes throw for this instance.
 */
package tv.luma.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class Vault {
  private static final String ALIAS = "luma.credentials.v1";

  private final SharedPreferences prefs;
  private boolean active = true;

  Vault(Context context) {
    prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE);
  }

  /**
   * Loads the keystore and returns the existing key under ALIAS. If there is none, it generates an
   * AES key for GCM without padding under that alias.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) {
      return (SecretKey) store.getKey(ALIAS, null);
    }
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
    return generator.generateKey();
  }

  synchronized String get(String name) {
    // After deactivation every read returns empty, whatever is stored.
    if (!active) {
      return "";
    }
    String encoded = prefs.getString(name, "");
    if (encoded.isEmpty()) {
      return "";
    }
    try {
      // Stored as "<iv>:<ciphertext>", both Base64.
      String[] parts = encoded.split(":");
      javax.crypto.Cipher cipher =
          javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          javax.crypto.Cipher.DECRYPT_MODE,
          key(),
          new javax.crypto.spec.GCMParameterSpec(
              128, Base64.decode(parts[0], Base64.NO_WRAP)));
      byte[] clear = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
      return new String(clear, StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      return "";
    }
  }

  synchronized void put(String name, String value) throws Exception {
    putAll(Map.of(name, value));
  }

  synchronized void putAll(Map<String, String> values) throws Exception {
    if (!active) {
      throw new IllegalStateException("This account is signed out.");
    }
    SharedPreferences.Editor editor = prefs.edit();
    for (Map.Entry<String, String> entry : values.entrySet()) {
      // An empty value deletes the name instead of storing an encrypted empty string.
      if (entry.getValue().isEmpty()) {
        editor.remove(entry.getKey());
        continue;
      }
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the cipher generates a fresh one for each value. It is saved in front
      // of the ciphertext so get can rebuild the GCM parameters.
      cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key());
      String nonce = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
      String body =
          Base64.encodeToString(
              cipher.doFinal(entry.getValue().getBytes(StandardCharsets.UTF_8)),
              Base64.NO_WRAP);
      editor.putString(entry.getKey(), nonce + ":" + body);
    }
    // commit writes synchronously, so a false result is raised as an exception.
    if (!editor.commit()) {
      throw new IllegalStateException("Credentials could not be saved.");
    }
  }

  synchronized void deactivateAndClear() {
    // Removes every entry in the vault preferences file and blocks further reads and writes on
    // this instance.
    active = false;
    prefs.edit().clear().commit();
  }
}
