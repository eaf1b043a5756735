package jp.lanrador.example;

import android.os.Bundle;

import java.util.List;

import jp.lanrador.bleservice.LanraDor;
import jp.lanrador.bleservice.TGCErrorCode;
import jp.lanrador.bleservice.TGCState;
import jp.lanrador.helper.AbstractTGCv4FragmentActivity;

/**
 * The example app's screen: prepares the SDK with the app's API key, starts scanning, and prints
 * every callback (the SDK calls them on the main thread).
 */
public class ExampleActivity extends AbstractTGCv4FragmentActivity {
    /** The app's API key (one the API server stand-in knows). */
    static final String API_KEY = "test-api-key";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Syncs the masters with the server; scanning starts once prepared.
        prepare(API_KEY);
    }

    @Override
    public void changeState(final TGCState state) {
        System.out.println("state: " + state);
        // Runs on every change to Prepared, so each time preparation completes a scan is started
        // with the same key.
        if (state == TGCState.TGCLanradorManagerStatePrepared) {
            startScan(API_KEY);
        }
    }

    @Override
    public void didDiscoverLanrador(final LanraDor lanrador) {
        System.out.println("discovered: " + describe(lanrador));
    }

    @Override
    public void didScannedLanrador(final List<LanraDor> lanraDorList) {
        System.out.println("scanned: " + describe(lanraDorList));
    }

    @Override
    public void didScannedStrengthOrderTagcasts(final List<LanraDor> lanraDorList) {
        System.out.println("scanned, strongest first: " + describe(lanraDorList));
    }

    @Override
    public void didFailWithError(final TGCErrorCode errorCode) {
        System.out.println("error: " + errorCode);
    }

    private static String describe(final LanraDor tag) {
        return "spot " + tag.getSpotId() + " / entity " + tag.getEntityNumber() + " / " + tag.getDistanceLevel()
                + " / " + tag.getDetails().get("place_nm");
    }

    private static String describe(final List<LanraDor> tags) {
        StringBuilder sb = new StringBuilder("[");
        for (LanraDor tag : tags) {
            // The separator is added only after the opening bracket has something after it. For
            // example, two tags give "[a; b]" and an empty list gives "[]".
            sb.append(sb.length() > 1 ? "; " : "").append(describe(tag));
        }
        return sb.append("]").toString();
    }
}
