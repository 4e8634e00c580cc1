/*
 * Robolectric tests of the server status home-screen widget. The widget is drawn from values in
 * the evnono_sync_prefs preferences, including the language, nickname, online flag and player
 * counts. The tests check the drawn text in English, Russian and Ukrainian, and which activity or
 * broadcast each clickable area triggers. They also cover a refresh that pings a fake server and
 * stores its answer, and a play button that falls back to the app when the game is absent. Redraws
 * are triggered from the provider and from MainActivity.
 */
package top.evnono.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import top.evnono.app.FakeServers;
import top.evnono.app.MainActivity;
import top.evnono.app.R;

@RunWith(RobolectricTestRunner.class)
public class ServerStatusWidgetProviderTest {

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        FakeServers.reset();
        app = RuntimeEnvironment.getApplication();
        // The shadow manager creates widget instances and keeps the view inflated from each one's
        // last RemoteViews, which text() reads.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("evnono_sync_prefs", 0);
    }

    private String text(int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private Intent lastBroadcast() {
        // Broadcasts pile up across clicks, so the last entry is the one the most recent click
        // sent.
        return shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    }

    @Test
    public void rendersTheStoredStatusInTheSavedLanguage() {
        // The expected time is formatted with the default locale and zone, like the widget's own
        // clock text, so the assertion holds in any time zone.
        long ts = 1_700_000_000_000L;
        prefs().edit().putString("app_lang", "en").putString("user_player_nickname", "Steve")
                .putBoolean("server_is_online", true).putInt("last_online_val", 42).putInt("max_players_val", 250)
                .putLong("last_online_ts", ts).apply();
        int widget = widgets.createWidget(ServerStatusWidgetProvider.class, R.layout.widget_server_status);
        assertEquals("🟢 ONLINE", text(widget, R.id.widget_status_badge));
        assertEquals("42", text(widget, R.id.widget_online_count));
        assertEquals("of 250 players online", text(widget, R.id.widget_max_count));
        assertEquals("Survival+ • 1.20-1.26", text(widget, R.id.widget_mode_text));
        assertEquals("👤 Steve", text(widget, R.id.widget_player_chip));
        assertEquals("Updated: " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ts)),
                text(widget, R.id.widget_updated_time));
        assertEquals("⟳ Refresh", text(widget, R.id.widget_btn_refresh));
        assertEquals("▶ Play", text(widget, R.id.widget_btn_play));
        assertEquals("mcserver.example:19132", text(widget, R.id.widget_ip_text));

        // The stored count of 42 is still present, yet the offline layout shows 0 and a
        // maintenance line, and the removed nickname turns the chip into a prompt.
        prefs().edit().putString("app_lang", "ru").remove("user_player_nickname").putBoolean("server_is_online", false).apply();
        // Redraws already placed widget ids from the changed preferences without creating a new
        // widget.
        ServerStatusWidgetProvider.updateAllWidgets(app);
        assertEquals("🔴 ОФФЛАЙН", text(widget, R.id.widget_status_badge));
        assertEquals("0", text(widget, R.id.widget_online_count));
        assertEquals("Сервер на техобслуживании", text(widget, R.id.widget_max_count));
        assertEquals("👤 Указать ник", text(widget, R.id.widget_player_chip));
    }

    @Test
    public void clicksOpenTheAppOrSendTheWidgetActions() {
        int widget = widgets.createWidget(ServerStatusWidgetProvider.class, R.layout.widget_server_status);
        View root = widgets.getViewFor(widget);

        root.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The plain root click carries no target_tab, while the player chip asks MainActivity to
        // open its settings tab.
        assertTrue(!open.hasExtra("target_tab"));

        root.findViewById(R.id.widget_player_chip).performClick();
        assertEquals("settings", shadowOf(app).getNextStartedActivity().getStringExtra("target_tab"));

        root.findViewById(R.id.widget_btn_refresh).performClick();
        Intent refresh = lastBroadcast();
        assertEquals(ServerStatusWidgetProvider.ACTION_REFRESH_WIDGET, refresh.getAction());
        // Refresh and play are explicit broadcasts back to the provider itself, so they reach it
        // without an intent filter match.
        assertEquals(ServerStatusWidgetProvider.class.getName(), refresh.getComponent().getClassName());

        root.findViewById(R.id.widget_btn_play).performClick();
        Intent play = lastBroadcast();
        assertEquals(ServerStatusWidgetProvider.ACTION_PLAY_GAME, play.getAction());
        assertEquals(ServerStatusWidgetProvider.class.getName(), play.getComponent().getClassName());
    }

    @Test
    public void refreshShowsUpdatingThenStoresTheAnswerOrReportsANetworkError() throws Exception {
        // With no app_lang stored, the widget text comes out in Russian, so the toasts below are
        // matched in that language.
        prefs().edit().putInt("last_online_val", 5).apply();
        // A null ping reply makes the refresh fail with the network-error toast.
        FakeServers.pingReply = null;
        int widget = widgets.createWidget(ServerStatusWidgetProvider.class, R.layout.widget_server_status);

        widgets.getViewFor(widget).findViewById(R.id.widget_btn_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's AppWidgetManager leaves partiallyUpdateAppWidget ("Updating…") unapplied;
        // the toast shown at the same moment is what can be read here.
        assertTrue(ShadowToast.showedToast("Обновление статуса сервера EVNONO..."));
        FakeServers.waitUntil(() -> ShadowToast.showedToast("Не удалось обновить статус (ошибка сети)"));
        // A failed refresh leaves the stored count and the drawn count at the earlier value.
        assertEquals(5, prefs().getInt("last_online_val", 0));
        assertEquals("5", text(widget, R.id.widget_online_count));

        // A reply of 77 online out of 300 is stored in both preference keys and redrawn, and the
        // refresh button returns from its updating text to its normal label.
        FakeServers.pingReply = FakeServers.pong("EVNONO", "1.21.50", 77, 300);
        widgets.getViewFor(widget).findViewById(R.id.widget_btn_refresh).performClick();
        FakeServers.waitUntil(() -> ShadowToast.showedToast("Статус обновлен! Онлайн: 77"));
        assertEquals(77, prefs().getInt("last_online_val", 0));
        assertEquals(300, prefs().getInt("max_players_val", 0));
        assertEquals("77", text(widget, R.id.widget_online_count));
        assertEquals("⟳ Обновить", text(widget, R.id.widget_btn_refresh));
    }

    @Test
    public void playStartsTheGameOrOpensTheAppWithoutIt() {
        int widget = widgets.createWidget(ServerStatusWidgetProvider.class, R.layout.widget_server_status);
        widgets.getViewFor(widget).findViewById(R.id.widget_btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, game.getAction());
        assertEquals("minecraft", game.getData().getScheme());

        // From here on, starting an activity that no installed app handles throws, which is how
        // the minecraft link is made to fail.
        shadowOf(app).checkActivities(true);
        widgets.getViewFor(widget).findViewById(R.id.widget_btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // When the game link cannot be opened, the provider opens MainActivity instead and shows
        // the not-installed toast.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Minecraft Bedrock не установлен на устройстве!"));
    }

    @Test
    public void languageChangeAndSavedNicknameRedrawPlacedWidgets() {
        int widget = widgets.createWidget(ServerStatusWidgetProvider.class, R.layout.widget_server_status);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Pressing a language button in the app redraws the placed widget at once, without the
        // test calling updateAllWidgets.
        activity.findViewById(R.id.btn_lang_uk).performClick();
        assertEquals("⟳ Оновити", text(widget, R.id.widget_btn_refresh));
        assertEquals("👤 Вказати нік", text(widget, R.id.widget_player_chip));

        ((EditText) activity.findViewById(R.id.et_player_nickname)).setText("Steve");
        // Saving a nickname redraws the chip with it.
        activity.findViewById(R.id.btn_save_nickname).performClick();
        assertEquals("👤 Steve", text(widget, R.id.widget_player_chip));
    }
}
