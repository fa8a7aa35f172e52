/*
 * Application subclass that, on start-up, caches the application context and a notification
 * manager in static fields, then configures and initializes MoEngage and Branch. The static
 * helpers that follow all rely on that cached state, so they may only be called after onCreate has
 * run. encrypt and decrypt form a pair around an AES/CBC/PKCS7 key held in the Android keystore
 * under a caller-chosen alias, reached through getKey, deleteIfExists and setKey. The remaining
 * helpers return device identifiers and open this app's system settings page.
 */
package com.fentefen.unity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.moengage.core.MoEngage;
import com.moengage.core.config.LogConfig;
import com.moengage.core.config.NotificationConfig;
import com.moengage.unity.wrapper.MoEInitializer;

import io.branch.referral.Branch;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JoyrideCustomApplication extends Application
{
    public static String applicationPackage = "com.fentefen.racketrampage";
    /**
     * Set once in onCreate and null until then, so every helper that dereferences getAppContext()
     * throws a NullPointerException if used earlier.
     */
    private static Context context;
    /**
     * Also set in onCreate; areNotificationsEnabled dereferences it directly, with no null check.
     */
    static NotificationManagerCompat notificationManager;
    public static String moEngageAPIKey = "YOUR_MOENGAGE_APP_ID";

    private interface SecurityConstants
    {
        String BLOCKING_MODE = "NONE";
        /**
         * Provider name passed to KeyStore.getInstance in every keystore access below.
         */
        String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
        String PADDING_TYPE = "PKCS1Padding";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        context = getApplicationContext();
        notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // To Setup MoEngage
        Resources applicationResources = getApplicationContext().getResources();

        // getIdentifier looks resources up by name at run time and returns 0 when none matches, so
        // a missing resource gives an id of 0 rather than an error.
        int drawableIcon = applicationResources.getIdentifier("android_notification", "drawable", applicationPackage);
        int colorIcon = applicationResources.getIdentifier("ic_launcher_background", "mipmap", applicationPackage);

        MoEngage.Builder moEngageBuilder = new MoEngage.Builder(this, moEngageAPIKey)
                .enableLogsForSignedBuild()
                .configureLogs(new LogConfig(5, true))
                .configureNotificationMetaData(new NotificationConfig(drawableIcon, colorIcon));

        MoEInitializer.initialize(getApplicationContext(), moEngageBuilder);

        // Branch object initialization
        Branch.getAutoInstance(getApplicationContext());

        // Disable instant deep links
        Branch.disableInstantDeepLinking(true);
    }

    public static boolean areNotificationsEnabled()
    {
        return notificationManager.areNotificationsEnabled();
    }

    public static Context getAppContext()
    {
        return context;
    }

    public static String encrypt(String decryptedText, String storageFile)
    {
        try
        {
            // Passing true makes getKey delete and regenerate the key under this alias on every
            // call, so ciphertext from an earlier encrypt under the same alias can no longer be
            // decrypted once this runs.
            SecretKey key = (SecretKey) getKey(storageFile, true);
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // No IV is supplied, so the cipher generates a fresh random one, which is read back by
            // getIV because decrypt needs it again.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            // getBytes here and the String constructor in decrypt both use the platform default
            // charset, so the round trip relies on both sides using the same one.
            byte[] encodedBytes = cipher.doFinal(decryptedText.getBytes());
            // Result has the form ciphertext-base64, comma, IV-base64; the Base64 alphabet has no
            // comma, so a caller can split on it and pass the halves to decrypt. The line breaks
            // that Base64.DEFAULT inserts are accepted by Base64.decode.
            return Base64.encodeToString(encodedBytes, Base64.DEFAULT) + "," + Base64.encodeToString(iv, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            // Any failure, including a RuntimeException thrown by getKey, yields null instead of
            // propagating.
            return null;
        }
    }

    public static String decrypt(String encryptedBase64Text, String storageFile, String ivBase64Text)
    {
        try
        {
            // false reuses the stored key; if the alias is missing, getKey creates a new one, and
            // with that key the original text cannot be recovered.
            SecretKey key = (SecretKey) getKey(storageFile, false);
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // The IV must be the exact bytes encrypt returned after the comma; CBC needs it to
            // decrypt the first block.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decode(ivBase64Text, Base64.DEFAULT));
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            byte[] encryptedBytes = Base64.decode(encryptedBase64Text, Base64.DEFAULT);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the AES key for an alias, wrapping any failure in a RuntimeException.
     */
    public static Key getKey(String keyName, boolean forceNewKey)
    {
        Key secretKey = null;
        try
        {
            // Force path: remove any old entry first, then generate and store a new key.
            if (forceNewKey)
            {
                deleteIfExists(keyName);
                return setKey(keyName);
            }
            KeyStore keyStore = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            // The Android keystore takes no input stream or password; load(null) only opens it.
            keyStore.load(null);
            if (keyStore.containsAlias(keyName))
            {
                // Get the key if there is one

                KeyStore.Entry entry = keyStore.getEntry(keyName, null);
                // An alias holding some other entry type, such as a key pair, is overwritten with
                // a fresh secret key by setKey.
                if (entry instanceof KeyStore.SecretKeyEntry)
                {
                    secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                }
                else
                {
                    return setKey(keyName);
                }
            }
            else
            {
                return setKey(keyName);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return secretKey;
    }

    private static void deleteIfExists(String keyName)
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyStore.load(null);
            if (keyStore.containsAlias(keyName))
            {
                keyStore.deleteEntry(keyName);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private static SecretKey setKey(String keyName)
    {
        try
        {
            // Generate a new AES key for that keyName
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            // The 128-bit AES key is generated in software first and imported afterwards.
            keyGenerator.init(128); // The AES key size in number of bits
            SecretKey secretKey = keyGenerator.generateKey();
            // The raw key bytes are wrapped in a SecretKeySpec so they can be stored as a keystore
            // entry.
            byte[] encoded = secretKey.getEncoded();
            SecretKeySpec secretKeySpec = new SecretKeySpec(encoded, 0,
                    encoded.length, KeyProperties.KEY_ALGORITHM_AES);
            //Store the key in the AndroidKeyStore
            KeyStore ks = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            ks.load(null);
            // The stored entry may only be used for encryption and decryption in CBC mode with
            // PKCS7 padding, matching the transformation built in encrypt and decrypt; setEntry
            // replaces any existing entry under the alias.
            ks.setEntry(keyName, new KeyStore.SecretKeyEntry(secretKeySpec),
                    new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());
            // The generated in-memory key is returned, not a key read back from the keystore;
            // encrypt works with this instance, while later decrypt calls load the stored entry.
            return secretKey;
        }
        catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String getIfv()
    {
        Log.d("JoyrideCustomApplication", "getIfv returning ifv");
        // Returns the Settings.Secure.ANDROID_ID value, read through the cached context.
        return Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getIdfa()
    {
        // Starts empty, so anything short of a usable advertising id falls through to the random
        // fallback.
        String adID = "";
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // When Play services are unavailable, the advertising id is never queried.
        if (api.isGooglePlayServicesAvailable(getAppContext()) == ConnectionResult.SUCCESS)
        {
            try
            {
                // This call blocks while it fetches the id; any exception it throws is caught and
                // logged, leaving adID empty.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getAppContext());
                // With limited ad tracking enabled, the id is ignored and a random one is
                // returned.
                if (!adInfo.isLimitAdTrackingEnabled())
                {
                    Log.d("JoyrideCustomApplication", "getIdfaAsync gotAdId " + adInfo.getId());
                    adID = adInfo.getId();
                }
            }
            catch (Exception e)
            {
                Log.d("JoyrideCustomApplication", "getIdfaAsync failed for " + e.getMessage());
            }
            // The null check covers getId returning null.
            if (adID != null && !adID.isEmpty())
            {
                Log.d("JoyrideCustomApplication", "getIfv returning adID " + adID);
                return adID;
            }
        }
        Log.d("JoyrideCustomApplication", "getIdfaAsync returning randomId");
        // A new random UUID is made on every call, so the fallback id differs from one call to the
        // next.
        return UUID.randomUUID().toString();
    }

    public static void openAppSettings()
    {
        final String packageName = getAppContext().getPackageName();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cached application context is not an Activity, so the new-task flag is needed to
        // start an activity from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }
}
