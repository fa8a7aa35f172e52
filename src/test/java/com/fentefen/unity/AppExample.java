/*
 * Drives the app's static helpers and two SDKs once under Robolectric and prints the results
 * instead of asserting them. It round-trips a string through encrypt and decrypt while the
 * keystore provider is installed, then reads the device ids and opens the settings screen. Next it
 * starts BlitzBiService against a local stub server, sends two events, pauses and waits for a
 * batch. Last, it stores a campaign through LocalRepositoryImpl and reads it back.
 */
package com.fentefen.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.JsonObject;
import com.lanbetec.bi.blitzbi.BlitzBiService;
import com.lanbetec.bi.stub.BlitzServerStub;
import com.moengage.core.MoEngage;
import com.moengage.rtt.internal.model.CampaignState;
import com.moengage.rtt.internal.model.TriggerCampaign;
import com.moengage.rtt.internal.repository.local.LocalRepositoryImpl;

import devicekeystore.AndroidKeyStoreProvider;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game scripts' part once, on the app that Robolectric creates from the manifest, and
 * prints what comes back. Run it as the README says (surefire's default patterns leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        try {
            System.out.println("notifications enabled: " + JoyrideCustomApplication.areNotificationsEnabled());
            // encrypt returns the ciphertext and the IV joined by a comma. The parts are trimmed
            // only for printing, and decrypt gets them exactly as split.
            String[] sealed = JoyrideCustomApplication.encrypt("saved game", "example").split(",");
            System.out.println("encrypted: " + sealed[0].trim() + " iv: " + sealed[1].trim());
            System.out.println("decrypted: " + JoyrideCustomApplication.decrypt(sealed[0], "example", sealed[1]));
        } finally {
            // Runs even if encrypt or decrypt throws.
            AndroidKeyStoreProvider.uninstall();
        }
        System.out.println("ifv: " + JoyrideCustomApplication.getIfv());
        String idfa = JoyrideCustomApplication.getIdfa();
        System.out.println("idfa: " + idfa);
        JoyrideCustomApplication.openAppSettings();
        System.out.println("settings opened: " + shadowOf(app).getNextStartedActivity());

        // The port comes from the blitz.port system property, or 0 when it is unset, and getPort
        // reports the port actually in use.
        BlitzServerStub server = BlitzServerStub.start(Integer.getInteger("blitz.port", 0));
        try {
            BlitzBiService blitz = BlitzBiService.getInstance();
            blitz.start(app, "racketrampage", idfa,
                    "http://127.0.0.1:" + server.getPort() + "/", 5, false);
            blitz.sendEvents(List.of(Map.of("eventName", "level_start", "int_field0", 1),
                    Map.of("eventName", "level_end", "int_field0", 1, "str_field0", "won")));
            blitz.onPause();
            // Polls every 100 ms for at most 100 tries, about 10 seconds, and stops at the first
            // received batch. Nothing fails if no batch arrives.
            for (int i = 0; i < 100 && server.getBatches().size() < 1; i++) {
                Thread.sleep(100);
            }
            for (JsonObject batch : server.getBatches()) {
                System.out.println("Blitz server received: " + batch);
            }
        } finally {
            server.stop();
        }

        LocalRepositoryImpl store = new LocalRepositoryImpl(app, MoEngage.getInstance().getSdkConfig());
        // An id of -1 marks the campaign as not yet stored. The expiry is one day (86,400,000 ms)
        // from now, and the state records no show yet.
        store.addOrUpdateCampaigns(List.of(new TriggerCampaign(-1, "welcome", "level_end", "active",
                System.currentTimeMillis() + 86_400_000L, new CampaignState(0, 0))));
        // Looked up by campaign id, not by row id; the id printed below is the row id the insert
        // produced.
        TriggerCampaign stored = store.getCampaignById("welcome");
        System.out.println("RTT campaign stored and read back: id " + stored.getId() + ", campaign "
                + stored.getCampaignId() + ", event " + stored.getEventName() + ", expiry " + stored.getExpiry());
        System.out.println("RTT trigger events: " + store.getTriggerEvents());
    }
}
