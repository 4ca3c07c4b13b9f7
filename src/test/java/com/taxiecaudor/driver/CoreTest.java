/*
 * Exercises the app's request, parsing, storage and dialog helpers inside a Robolectric activity,
 * against a Backend started fresh before each test. Most tests go through call, which fires an
 * ApiRequest and waits for its callback to fill the shared answer slot. The text it returns is
 * then checked with ResponseParser, DatabaseGateway or the request fields the backend recorded
 * through last. The multipart test uses the same answer-and-flag handshake with MultipartUploader
 * directly. The answer slot and its flag are shared between callback and test, so each request
 * resets the flag before it starts.
 */
package com.taxiecaudor.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.zendevan.drivrrpartner.model.CarModel;
import com.zendevan.drivrrpartner.model.CountryItem;
import com.zendevan.drivrrpartner.model.StateItem;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.MultipartUploader;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.storage.DatabaseGateway;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private Activity activity;
    private Backend backend;
    /**
     * One-element array so the callback lambda can store the response; answered, not a non-null
     * value, marks it as written, so a null response still ends the wait.
     */
    private final String[] answer = new String[1];
    private boolean answered;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sends one request and blocks until its callback fires, returning the raw response text, or
     * null when the request fails. The params are copied so that adding "url" does not touch the
     * caller's map. The callback also asserts that the tag it receives equals the code it was sent
     * with.
     */
    private String call(String url, int code, boolean get, Map<String, String> params) {
        // Reset before sending; a flag left true by an earlier request would end the wait at once
        // and return the old answer.
        answered = false;
        HashMap<String, String> map = new HashMap<>(params);
        map.put("url", url);
        new ApiRequest(activity, map, code, get, (result, tag) -> {
            assertEquals(code, tag);
            answer[0] = result;
            answered = true;
        });
        Waits.until(() -> answered);
        return answer[0];
    }

    @Test
    public void carModelsAreFetchedStoredAndSuggested() {
        String response = call("http://dispatch.example/walker/getmodel?", 49, true, new HashMap<>());
        ResponseParser parser = new ResponseParser(activity);
        assertTrue(parser.parseSuccessResponse(response));
        parser.parseCarModels(response);

        // Search matches inside names: "rol" finds only Corolla, while the empty fragment returns
        // more than one stored model.
        ArrayList<CarModel> found = new DatabaseGateway(activity).searchModels("rol");
        assertEquals(1, found.size());
        assertTrue(new DatabaseGateway(activity).searchModels("").size() > 1);
        assertEquals("Corolla", found.get(0).getModelName());
    }

    @Test
    public void regionsFollowTheCountryAskedFor() {
        ResponseParser parser = new ResponseParser(activity);
        ArrayList<CountryItem> countries = parser.parseCountries(
                call("http://server.example/provider/getcountry?", 55, true, new HashMap<>()));
        // Stays null if no country is named Spain, and the region call below then fails on
        // spain.getId().
        CountryItem spain = null;
        for (CountryItem country : countries) {
            if (country.getName().equals("Spain")) {
                spain = country;
            }
        }
        ArrayList<StateItem> regions = parser.parseRegions(
                call("http://server.example/provider/getregion?countryId=" + spain.getId(), 52, true, new HashMap<>()));

        // Checks that the id put into the query string reached the server as the countryId field.
        assertEquals(String.valueOf(spain.getId()), backend.last("/provider/getregion").get("countryId"));
        assertEquals(2, regions.size());
        assertEquals("Madrid", regions.get(0).getName());
        assertEquals("Catalonia", regions.get(1).getName());
    }

    @Test
    public void aFailureShowsTheMessageOfItsErrorCode() {
        Map<String, String> params = new HashMap<>();
        params.put("type", "1");
        params.put("email", "nobody@example.com");
        // Sent as a form post (get is false). parseSuccessResponse returns false on the answer and
        // shows the error_411 message as a toast.
        String response = call("https://backend.example/application/forgot-password", 17, false, params);

        assertEquals("nobody@example.com", backend.last("/application/forgot-password").get("email"));
        assertFalse(new ResponseParser(activity).parseSuccessResponse(response));
        assertEquals(activity.getString(R.string.error_411), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theProgressDialogShownIsTheOneDismissed() {
        // The dialog is taken from ShadowDialog before dismissing, so the check proves the very
        // dialog that was shown is the one closed.
        AppUtils.showProgressDialog(activity, "", "Loading", false);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        AppUtils.dismissProgressDialog();
        assertFalse(shown.isShowing());
    }

    @Test
    public void aFailedRequestAnswersNull() {
        // Nothing listens on port 1 of the loopback, so the connection fails and the callback
        // receives null.
        assertEquals(null, call("http://127.0.0.1:1/nothing", 3, true, new HashMap<>()));
    }

    @Test
    public void multipartUploadSendsFilesAndText() throws Exception {
        // Eight known bytes, so the file served back can be compared byte for byte.
        byte[] picture = {1, 2, 3, 4, 5, 6, 7, 8};
        File file = new File(activity.getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://server.example/provider/register");
        params.put("first_name", "Ana");
        // A non-ASCII surname checks that text parts keep their characters through the upload and
        // the JSON answer.
        params.put("last_name", "Núñez");
        params.put("email", "ana.upload@example.com");
        params.put("password", "secret1");
        params.put("login_by", "manual");
        // This entry holds a local file path rather than text; the test expects the file's bytes
        // to arrive on the server.
        params.put("picture", file.getAbsolutePath());
        answered = false;
        new MultipartUploader(activity, params, 1, (result, tag) -> {
            answer[0] = result;
            answered = true;
        });
        Waits.until(() -> answered);

        JSONObject driver = new JSONObject(answer[0]);
        assertTrue(driver.getBoolean("success"));
        assertEquals("Núñez", driver.getString("last_name"));
        // The answer's picture field is a URL; reading it back and comparing proves the bytes
        // arrived unchanged.
        byte[] served = Backend.readAll(new URL(driver.getString("picture")).openStream());
        assertArrayEquals(picture, served);
    }
}
