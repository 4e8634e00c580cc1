/*
 * Drives MainActivity through its views, its WebViewClient and the AndroidBridge JavaScript
 * interface. Each test launches through launch(), which grants the notification permission and
 * keeps the controller so later intents can be delivered. Page effects are checked through the
 * last JavaScript the WebView evaluated, and saved settings are read from the shared preferences
 * file. Several tests launch a second activity to prove that stored values come back; for that to
 * work, the preferences must survive within a single test.
 */
package top.evnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Also answers pings with 10 of 200 players, which getBedrockStatusJson reports in the
        // bridge test.
        FakeServers.reset();
    }

    /**
     * Colour of the selected tab label; every other label must show GREY.
     */
    private static final int GREEN = Color.parseColor("#55FF55");
    private static final int GREY = Color.parseColor("#8E8E98");

    private MainActivity launch() {
        return launch(new Intent());
    }

    private ActivityController<MainActivity> controller;

    /**
     * Keeps the controller in a field so targetTabOpensTheNamedTab can send new intents to the
     * activity that is already running.
     */
    private MainActivity launch(Intent intent) {
        // Granting POST_NOTIFICATIONS first keeps a permission request from interrupting the
        // launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Runs everything queued on the main looper, so work posted by a click has happened before the
     * test reads its result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static WebView web(MainActivity a) {
        return a.findViewById(R.id.main_webview);
    }

    /**
     * Only the latest script is kept, so a check must come right after the action that produced
     * it, before another script replaces it.
     */
    private static String lastJs(MainActivity a) {
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }

    /**
     * The same file the sync service uses, so the toggles and language saved here are visible to
     * it.
     */
    private static SharedPreferences prefs(MainActivity a) {
        return a.getSharedPreferences("evnono_sync_prefs", 0);
    }

    /**
     * Finds the first public method with this name and invokes it with the given arguments.
     * Overloads are not told apart, so the arguments must fit the first match, or invoke throws.
     */
    private static Object bridgeCall(MainActivity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("AndroidBridge");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Needed when the bridge's class is not public; reflection from another class
                // cannot call even its public methods otherwise.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    /**
     * A minimal request in which only the URL and the main-frame flag vary; the other answers are
     * fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Checks all five labels, so a tab that stays green by mistake fails too.
     */
    private static void assertOnlyGreen(MainActivity a, int greenLabel) {
        for (int id : new int[] {R.id.nav_label_server, R.id.nav_label_news, R.id.nav_label_duels,
                R.id.nav_label_staff, R.id.nav_label_settings}) {
            assertEquals(id == greenLabel ? GREEN : GREY, ((TextView) a.findViewById(id)).getCurrentTextColor());
        }
    }

    /**
     * Settings count as shown only while the WebView is also GONE; the two views are swapped, not
     * stacked.
     */
    private static boolean settingsShown(MainActivity a) {
        return a.findViewById(R.id.settings_view).getVisibility() == View.VISIBLE
                && web(a).getVisibility() == View.GONE;
    }

    @Test
    public void bottomNavHighlightsTheTabAndSwapsTheScreens() {
        MainActivity a = launch();
        a.findViewById(R.id.nav_settings).performClick();
        assertOnlyGreen(a, R.id.nav_label_settings);
        assertTrue(settingsShown(a));

        int[][] tabs = {{R.id.nav_news, R.id.nav_label_news}, {R.id.nav_duels, R.id.nav_label_duels},
                {R.id.nav_staff, R.id.nav_label_staff}, {R.id.nav_server, R.id.nav_label_server}};
        // The server tab maps to the page's "home" section, not "server".
        String[] targets = {"news", "duels", "staff", "home"};
        for (int i = 0; i < tabs.length; i++) {
            a.findViewById(tabs[i][0]).performClick();
            // The page script is read only after the looper runs.
            idle();
            assertOnlyGreen(a, tabs[i][1]);
            assertFalse(settingsShown(a));
            assertEquals(View.VISIBLE, web(a).getVisibility());
            assertTrue(lastJs(a).contains(".mc-tab-btn[data-target=\"" + targets[i] + "\"]"));
            assertTrue(lastJs(a).contains("btn.click()"));
        }
    }

    @Test
    public void pageLoadingRules() {
        MainActivity a = launch();
        WebView view = web(a);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());

        // A failed sub-resource such as an image must leave the loaded page alone.
        client.onReceivedError(view, request("https://mcserver.example/logo.png", false), null);
        assertEquals(MainActivity.SITE_URL, shadowOf(view).getLastLoadedUrl());
        // A failed main-frame load switches to the bundled offline page.
        client.onReceivedError(view, request(MainActivity.SITE_URL, true), null);
        assertEquals("file:///android_asset/index.html", shadowOf(view).getLastLoadedUrl());

        boolean[] cancelled = {false};
        // SSL errors must be cancelled; the proceed() here throws, so any attempt to continue
        // fails the test.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { throw new AssertionError("proceeded"); }
        }, null);
        assertTrue(cancelled[0]);

        // Every non-http scheme listed, including the game's own server link, must be handed to
        // the system as an ACTION_VIEW intent carrying the unchanged URL.
        for (String link : new String[] {"tg://resolve?domain=evnono", "discord://invite/x", "mailto:a@b.c",
                "tel:123", "minecraft://?addExternalServer=x"}) {
            assertTrue(link, client.shouldOverrideUrlLoading(view, request(link, true)));
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link, started.getDataString());
        }
        // Ordinary https links stay inside the WebView and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://mcserver.example/news", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void bridgeCopiesIpSavesNicknameSwitchesLanguageAndAnswersStatus() throws Exception {
        MainActivity a = launch();
        bridgeCall(a, "copyIp");
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals("mcserver.example:19132", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copied address and the toast both use the server host with port 19132.
        assertEquals("🟢 IP сервера скопирован: mcserver.example:19132", ShadowToast.getTextOfLatestToast());

        bridgeCall(a, "showToast", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // The padded value is stored trimmed, and the settings field is updated to match.
        bridgeCall(a, "onNicknameChanged", " Alex ");
        assertEquals("Alex", LocaleManager.getNickname(a));
        assertEquals("Alex", ((EditText) a.findViewById(R.id.et_player_nickname)).getText().toString());

        // Switching language from the page relabels the native nav at once and stores the choice.
        bridgeCall(a, "onLanguageChanged", "en");
        assertEquals("Server", text(a, R.id.nav_label_server));
        assertEquals("en", LocaleManager.getLanguage(a));

        // Comes from the ping answered by FakeServers, so max is the 200 set in reset.
        JSONObject status = new JSONObject((String) bridgeCall(a, "getBedrockStatusJson"));
        assertTrue(status.getBoolean("online"));
        assertEquals(200, status.getJSONObject("players").getInt("max"));
    }

    /**
     * The language buttons must relabel the views, store app_lang, highlight only the chosen
     * button, tell the page, and still apply after a relaunch.
     */
    @Test
    public void languageButtonsRelabelHighlightSaveAndSurviveRelaunch() {
        MainActivity a = launch();
        Button ru = a.findViewById(R.id.btn_lang_ru);
        Button uk = a.findViewById(R.id.btn_lang_uk);
        Button en = a.findViewById(R.id.btn_lang_en);

        uk.performClick();
        assertEquals("Новини", text(a, R.id.nav_label_news));
        assertEquals("⚙️ Налаштування та оновлення", text(a, R.id.tv_settings_title));
        assertEquals("uk", prefs(a).getString("app_lang", null));
        // The chosen button gets bg_mc_button, and the one selected before it goes back to
        // bg_btn_icon.
        assertEquals(R.drawable.bg_mc_button, shadowOf(uk.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_btn_icon, shadowOf(ru.getBackground()).getCreatedFromResId());
        // The page is told the new language through __setAppLanguage.
        assertTrue(lastJs(a).contains("__setAppLanguage('uk')"));

        en.performClick();
        assertEquals("Settings", text(a, R.id.nav_label_settings));
        assertEquals("CHECK FOR UPDATES", text(a, R.id.btn_check_update));
        // The version line is rebuilt in the new language from versionName 1.2.0 and build 3.
        assertEquals("Current version: 1.2.0 (Build 3)", text(a, R.id.tv_app_version));
        assertEquals(R.drawable.bg_mc_button, shadowOf(en.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_btn_icon, shadowOf(uk.getBackground()).getCreatedFromResId());

        // The new activity reads app_lang = "en" from preferences, so its labels start in English.
        MainActivity again = launch();
        assertEquals("Duels", text(again, R.id.nav_label_duels));
        assertEquals("Save", text(again, R.id.btn_save_nickname));

        ((Button) again.findViewById(R.id.btn_lang_ru)).performClick();
        assertEquals("Дуэли", text(again, R.id.nav_label_duels));
        assertEquals("ru", prefs(again).getString("app_lang", null));
    }

    /**
     * Each toggle starts checked, writes false on its first click and true on the next; a relaunch
     * reads the stored values back.
     */
    @Test
    public void notificationTogglesAreSavedAndRestored() {
        MainActivity a = launch();
        int[] boxes = {R.id.cb_notify_news, R.id.cb_notify_staff, R.id.cb_notify_duels, R.id.cb_notify_online};
        String[] keys = {"notify_news", "notify_staff", "notify_duels", "notify_online"};
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = a.findViewById(boxes[i]);
            assertTrue(box.isChecked());
            box.performClick();
            assertFalse(prefs(a).getBoolean(keys[i], true));
        }
        ((CheckBox) a.findViewById(R.id.cb_notify_duels)).performClick();
        assertTrue(prefs(a).getBoolean("notify_duels", false));

        MainActivity again = launch();
        assertFalse(((CheckBox) again.findViewById(R.id.cb_notify_news)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_notify_duels)).isChecked());
        // The online toggle was switched off in the loop and never back on, so it must stay
        // unchecked.
        assertFalse(((CheckBox) again.findViewById(R.id.cb_notify_online)).isChecked());
    }

    @Test
    public void quickLinksAndProfileButtonsOpenThePageSections() {
        MainActivity a = launch();
        int[] quick = {R.id.btn_quick_rules, R.id.btn_quick_donate, R.id.btn_quick_skins, R.id.btn_quick_faq};
        String[] targets = {"rules", "donate", "skin-viewer", "faq"};
        for (int i = 0; i < quick.length; i++) {
            // Settings are opened each time so that the quick button is on screen and its click
            // must hide them again.
            a.findViewById(R.id.nav_settings).performClick();
            a.findViewById(quick[i]).performClick();
            idle();
            assertFalse(settingsShown(a));
            assertTrue(lastJs(a).contains(".mc-tab-btn[data-target=\"" + targets[i] + "\"]"));
        }

        // Without a nickname the skin button only switches the section.
        a.findViewById(R.id.btn_profile_skin).performClick();
        // With no nickname stored, only the section is switched and no skin is loaded.
        assertTrue(lastJs(a).contains("switchTab('skin-viewer')"));
        idle();

        // The Java literal is O'Neil\x. The page call must escape both characters: the quote
        // becomes \' and the backslash \\, giving loadSkin('O\'Neil\\x').
        LocaleManager.setNickname(a, "O'Neil\\x");
        a.findViewById(R.id.nav_settings).performClick();
        a.findViewById(R.id.btn_profile_skin).performClick();
        // Loading a skin goes to the server tab; the Elo profile below goes to the duels tab.
        assertOnlyGreen(a, R.id.nav_label_server);
        assertTrue(lastJs(a).contains("loadSkin('O\\'Neil\\\\x')"));
        idle();

        a.findViewById(R.id.btn_profile_elo).performClick();
        assertOnlyGreen(a, R.id.nav_label_duels);
        assertTrue(lastJs(a).contains("openPlayerProfile('O\\'Neil\\\\x')"));
        idle();

        a.findViewById(R.id.btn_profile_donate).performClick();
        assertOnlyGreen(a, R.id.nav_label_server);
        assertTrue(lastJs(a).contains("switchTab('donate')"));
    }

    /**
     * Saving a nickname must trim it, store it, push it to the page and show a toast. A relaunch
     * must restore it and send it again once the page finishes loading.
     */
    @Test
    public void saveNicknameStoresTrimmedTellsPageAndToastAndIsAppliedOnLaunch() {
        MainActivity a = launch();
        EditText field = a.findViewById(R.id.et_player_nickname);
        field.setText("  Steve ");
        a.findViewById(R.id.btn_save_nickname).performClick();
        assertEquals("Steve", prefs(a).getString("user_player_nickname", null));
        assertEquals("Steve", field.getText().toString());
        assertTrue(lastJs(a).contains("__setPlayerNickname('Steve')"));
        assertEquals("Никнейм сохранён: Steve", ShadowToast.getTextOfLatestToast());

        MainActivity again = launch();
        field = again.findViewById(R.id.et_player_nickname);
        assertEquals("Steve", field.getText().toString());
        // The page is finished by hand, and the last script must carry both the language and the
        // nickname, so the app sends them together.
        shadowOf(web(again)).getWebViewClient().onPageFinished(web(again), MainActivity.SITE_URL);
        assertTrue(lastJs(again).contains("__setAppLanguage('ru')"));
        assertTrue(lastJs(again).contains("__setPlayerNickname('Steve')"));

        field.setText("");
        again.findViewById(R.id.btn_save_nickname).performClick();
        // An empty field is stored as an empty string, and the toast shows a dash in its place.
        assertEquals("", prefs(again).getString("user_player_nickname", null));
        assertEquals("Никнейм сохранён: —", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void targetTabOpensTheNamedTab() {
        MainActivity a = launch(new Intent().putExtra("target_tab", "settings"));
        assertTrue(settingsShown(a));
        assertOnlyGreen(a, R.id.nav_label_settings);

        // A new intent to the running activity switches tabs and replaces getIntent, so later
        // reads see the news target.
        controller.newIntent(new Intent().putExtra("target_tab", "news"));
        idle();
        assertFalse(settingsShown(a));
        assertOnlyGreen(a, R.id.nav_label_news);
        assertEquals("news", a.getIntent().getStringExtra("target_tab"));

        // An intent without target_tab leaves the current tab as it was.
        controller.newIntent(new Intent());
        assertOnlyGreen(a, R.id.nav_label_news);
    }

    @Test
    public void backLeavesSettingsThenWalksHistoryThenFinishes() {
        // Back first closes settings and returns to the server tab, then goes back in WebView
        // history while there is any, and only then finishes.
        MainActivity a = launch();
        a.findViewById(R.id.nav_settings).performClick();
        a.onBackPressed();
        assertFalse(settingsShown(a));
        assertOnlyGreen(a, R.id.nav_label_server);
        assertFalse(a.isFinishing());

        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());

        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
