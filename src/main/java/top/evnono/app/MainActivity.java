/*
 * Shows the server's website in a WebView under a native bottom bar, and swaps the WebView for a
 * native settings screen on the settings tab. onCreate binds the views, configures the WebView and
 * its JavaScript bridge, wires the bar and the settings controls, applies the saved language and
 * honours a target_tab extra. It then starts an update check and a background sync thread.
 * Language and nickname are kept by LocaleManager; each change to either is stored there, pushed
 * into the page through window hooks and shown on home screen widgets. The page calls back through
 * the AndroidBridge object, and bridge calls that touch views are moved onto the UI thread first.
 */
package top.evnono.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import top.evnono.app.net.BedrockServerQuery;
import top.evnono.app.sync.ServerDataSyncService;
import top.evnono.app.update.UpdateChecker;
import top.evnono.app.widget.ServerStatusWidgetProvider;

/**
 * 🛰 Главная Activity приложения: WebView сайта сервера с нативной нижней навигацией
 * и нативным экраном настроек.
 */
public class MainActivity extends Activity {

    /**
     * Loaded by setupWebView on start; a failed main-frame load is replaced by FALLBACK_ASSET_URL,
     * the page bundled in the app's assets.
     */
    public static final String SITE_URL = "https://mcserver.example";
    public static final String FALLBACK_ASSET_URL = "file:///android_asset/index.html";
    /**
     * Host and port are joined as host:port for the clipboard text and the toast, and are passed
     * separately to the status query.
     */
    public static final String SERVER_IP = "mcserver.example";
    public static final int SERVER_PORT = 19132;

    private WebView webView;
    private ProgressBar progressBar;
    private ScrollView settingsView;

    // Bottom Navigation / Вкладки из css/html
    private LinearLayout navServer, navNews, navDuels, navStaff, navSettings;
    private TextView labelServer, labelNews, labelDuels, labelStaff, labelSettings;
    /**
     * Key of the last tab given to selectTab; it can be a key with no bar entry, such as rules or
     * faq.
     */
    private String currentTab = "server";

    // Элементы Настроек
    private TextView tvSettingsTitle, tvSettingsLangTitle, tvSettingsUpdateTitle, tvAppVersion, tvUpdateStatus;
    private Button btnCheckUpdate;
    private TextView tvSettingsNotifyTitle, tvSettingsQuickTitle, tvSettingsAboutTitle, tvSettingsAboutDesc;
    private Button btnLangRu, btnLangUk, btnLangEn;
    private CheckBox cbNews, cbStaff, cbDuels, cbOnline;
    private Button btnQuickRules, btnQuickDonate, btnQuickSkins, btnQuickFaq;

    // Профиль / Профиль игрока (Nickname + Shortcuts)
    private TextView tvSettingsProfileTitle, tvSettingsProfileDesc;
    private EditText etPlayerNickname;
    private Button btnSaveNickname, btnProfileSkin, btnProfileElo, btnProfileDonate;

    /**
     * Holds "ru" only until onCreate reads the stored language; applyLanguage keeps it current,
     * and page injection, the bridge and toasts read it.
     */
    private String currentLang = "ru";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViewById below only finds views of this layout, so it must come first. The calls
        // after it run in a fixed order: initViews binds webView and the labels that setupWebView,
        // selectTab and applyLanguage use, and setupWebView must run before applyLanguage, which
        // runs JavaScript on webView.
        setContentView(R.layout.activity_main);

        // Инициализируем локаль пользователя
        currentLang = LocaleManager.getLanguage(this);

        // Запрашиваем разрешения на уведомления Android 13+ (API 33)
        if (Build.VERSION.SDK_INT >= 33) {
            // The runtime notification permission exists only from API 33; setup goes on without
            // waiting for the user's answer.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        // Привязка View элементов
        initViews();

        // Настройка WebView
        setupWebView();

        // Настройка навигации снизу
        setupBottomNav();

        // Настройка вкладки параметров и переключение языков
        setupSettings();

        // Применяем локализацию для всех текстовых полей и WebView
        applyLanguage(currentLang);

        // Обрабатываем Intent для открытия нужной вкладки
        handleIntent(getIntent());

        // Автоматически проверяем наличие обновлений при запуске
        UpdateChecker.check(this, false, null);

        // Запуск фоновой задачи синхронизации данных с сервера
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sync runs on a plain thread so its work stays off the main thread; a new thread
                // is started on every onCreate.
                ServerDataSyncService.doSync(MainActivity.this);
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent; handleIntent then switches the
        // tab of the already running activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // With no extra or a null value the current tab is kept; any other string goes to
        // selectTab as is.
        if (intent != null && intent.hasExtra("target_tab")) {
            String targetTab = intent.getStringExtra("target_tab");
            if (targetTab != null) {
                selectTab(targetTab);
            }
        }
    }

    /**
     * Экранирует строку для вставки в JS-литерал в одинарных кавычках.
     */
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: O'Neil becomes O\'Neil and a\b becomes a\\b. In the other order '
        // would become \\' and end the literal early.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void initViews() {
        webView = findViewById(R.id.main_webview);
        settingsView = findViewById(R.id.settings_view);
        progressBar = findViewById(R.id.progress_bar);

        // Вкладки меню
        navServer = findViewById(R.id.nav_server);
        navNews = findViewById(R.id.nav_news);
        navDuels = findViewById(R.id.nav_duels);
        navStaff = findViewById(R.id.nav_staff);
        navSettings = findViewById(R.id.nav_settings);

        labelServer = findViewById(R.id.nav_label_server);
        labelNews = findViewById(R.id.nav_label_news);
        labelDuels = findViewById(R.id.nav_label_duels);
        labelStaff = findViewById(R.id.nav_label_staff);
        labelSettings = findViewById(R.id.nav_label_settings);

        // Вкладка настроек
        tvSettingsTitle = findViewById(R.id.tv_settings_title);
        tvSettingsLangTitle = findViewById(R.id.tv_settings_lang_title);
        tvSettingsUpdateTitle = findViewById(R.id.tv_settings_update_title);
        tvAppVersion = findViewById(R.id.tv_app_version);
        tvUpdateStatus = findViewById(R.id.tv_update_status);
        btnCheckUpdate = findViewById(R.id.btn_check_update);
        tvSettingsNotifyTitle = findViewById(R.id.tv_settings_notify_title);
        cbNews = findViewById(R.id.cb_notify_news);
        cbStaff = findViewById(R.id.cb_notify_staff);
        cbDuels = findViewById(R.id.cb_notify_duels);
        cbOnline = findViewById(R.id.cb_notify_online);
        tvSettingsQuickTitle = findViewById(R.id.tv_settings_quick_title);
        btnQuickRules = findViewById(R.id.btn_quick_rules);
        btnQuickDonate = findViewById(R.id.btn_quick_donate);
        btnQuickSkins = findViewById(R.id.btn_quick_skins);
        btnQuickFaq = findViewById(R.id.btn_quick_faq);

        tvSettingsAboutTitle = findViewById(R.id.tv_settings_about_title);
        tvSettingsAboutDesc = findViewById(R.id.tv_settings_about_desc);
        btnLangRu = findViewById(R.id.btn_lang_ru);
        btnLangUk = findViewById(R.id.btn_lang_uk);
        btnLangEn = findViewById(R.id.btn_lang_en);

        // Никнейм и хелперы в профиле
        tvSettingsProfileTitle = findViewById(R.id.tv_settings_profile_title);
        tvSettingsProfileDesc = findViewById(R.id.tv_settings_profile_desc);
        etPlayerNickname = findViewById(R.id.et_player_nickname);
        btnSaveNickname = findViewById(R.id.btn_save_nickname);
        btnProfileSkin = findViewById(R.id.btn_profile_skin);
        btnProfileElo = findViewById(R.id.btn_profile_elo);
        btnProfileDonate = findViewById(R.id.btn_profile_donate);

        // Загружаем сохраненный ник
        String savedNick = LocaleManager.getNickname(this);
        // The profile views are null-checked here and in applyLanguage, so a layout without the
        // profile section still works.
        if (etPlayerNickname != null) {
            etPlayerNickname.setText(savedNick);
        }

        // Слушатель кнопки сохранения ника
        if (btnSaveNickname != null) {
            // The raw field text is passed on; saveNickname trims it and treats null as empty.
            btnSaveNickname.setOnClickListener(v -> {
                if (etPlayerNickname != null) {
                    saveNickname(etPlayerNickname.getText().toString());
                }
            });
        }

        // Скин Профиля
        if (btnProfileSkin != null) {
            btnProfileSkin.setOnClickListener(v -> {
                selectTab("server");
                // Opening the skin viewer tries window.__evnonoUI.switchTab first, then clicks the
                // element whose data-target is skin-viewer; if neither exists the script does
                // nothing.
                webView.evaluateJavascript("if(window.__evnonoUI) window.__evnonoUI.switchTab('skin-viewer'); else if(document.querySelector('[data-target=\"skin-viewer\"]')) document.querySelector('[data-target=\"skin-viewer\"]').click();", null);
                String pnick = LocaleManager.getNickname(this);
                // An empty nickname only opens the viewer; a non-empty one is escaped and passed
                // to SkinViewerService.loadSkin when that function exists.
                if (!pnick.isEmpty()) {
                    webView.evaluateJavascript("if(window.SkinViewerService && typeof window.SkinViewerService.loadSkin === 'function') window.SkinViewerService.loadSkin('" + escapeJs(pnick) + "');", null);
                }
            });
        }

        // Рейтинг Profile (Переход на вкладку Дуэли)
        if (btnProfileElo != null) {
            btnProfileElo.setOnClickListener(v -> {
                // The duels tab always opens; the player profile opens only for a non-empty
                // nickname and when DuelsService.openPlayerProfile exists on the page.
                selectTab("duels");
                String pnick = LocaleManager.getNickname(this);
                if (!pnick.isEmpty()) {
                    webView.evaluateJavascript("if(window.DuelsService && typeof window.DuelsService.openPlayerProfile === 'function') window.DuelsService.openPlayerProfile('" + escapeJs(pnick) + "');", null);
                }
            });
        }

        // Донат (Переход на страницу Доната)
        if (btnProfileDonate != null) {
            btnProfileDonate.setOnClickListener(v -> {
                selectTab("server");
                // Same two-step lookup as the skin button, with the donate target.
                webView.evaluateJavascript("if(window.__evnonoUI) window.__evnonoUI.switchTab('donate'); else if(document.querySelector('[data-target=\"donate\"]')) document.querySelector('[data-target=\"donate\"]').click();", null);
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        // The page script and the AndroidBridge calls need JavaScript; DOM storage and the
        // database let the site keep its own client-side data.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        // Инжектируем маркер User-Agent для сайта (чтобы он опознал приложение)
        String defaultUA = settings.getUserAgentString();
        // The default user agent stays as the prefix, so the site still sees a normal WebView
        // string with the app marker after it.
        settings.setUserAgentString(defaultUA + " EvnonoAndroidApp/1.0.0");
        // With this mode an https page cannot load http sub-resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The dark background shows before the first page paints and behind any transparent page
        // areas.
        webView.setBackgroundColor(Color.parseColor("#121215"));

        // Мост JavaScript → Android для глубокой интеграции с сайтом
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void copyIp() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        copyIpToClipboard();
                    }
                });
            }

            @JavascriptInterface
            public void showToast(final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @JavascriptInterface
            public void onLanguageChanged(final String lang) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skipping a null or unchanged language avoids running applyLanguage
                        // again, which itself pushes the language back into the page.
                        if (lang != null && !lang.equals(currentLang)) {
                            applyLanguage(lang);
                        }
                    }
                });
            }

            @JavascriptInterface
            public void onNicknameChanged(final String nick) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A nickname from the page is saved the same way as one from the native
                        // field, so it is trimmed, stored, sent back to the page and shown on
                        // widgets.
                        saveNickname(nick);
                    }
                });
            }

            // Unlike the other bridge methods this one returns a value, so it runs on the bridge
            // thread and the page's call waits until the JSON string comes back; 2000 is passed as
            // the query's timeout argument.
            @JavascriptInterface
            public String getBedrockStatusJson() {
                // Возвращает последний статус Bedrock-сервера или запрашивает его
                return BedrockServerQuery.getLastOrQuery(SERVER_IP, SERVER_PORT, 2000).toJson();
            }
        }, "AndroidBridge");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any progress below 100 shows the bar, for example 40; at 100 it is hidden.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();

                // Links with these schemes go to another app through ACTION_VIEW instead of the
                // WebView; returning true tells the WebView not to load them itself.
                if (scheme != null && (
                        scheme.equals("tg") || 
                        scheme.equals("discord") || 
                        scheme.equals("mailto") || 
                        scheme.equals("tel") || 
                        scheme.equals("minecraft")
                )) {
                    try {
                        Intent externalIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(externalIntent);
                        return true;
                    } catch (Exception e) {
                        // If starting the activity throws, for example when no app handles the
                        // scheme, false lets the WebView try the URL itself.
                        return false;
                    }
                }
                // http, https and any other scheme load inside the WebView.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load; no case proceeds.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main page swaps in the bundled page; failed images or scripts
                // leave the current page as it is.
                if (request.isForMainFrame()) {
                    view.loadUrl(FALLBACK_ASSET_URL);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after each finished load, the fallback page too, so the page always gets
                // the current language and nickname; each hook is called only when the page
                // defines it.
                super.onPageFinished(view, url);
                // Инъекция выбранного языка и ника в клиентский скрипт сайта при загрузке
                String nick = LocaleManager.getNickname(MainActivity.this);
                view.evaluateJavascript(
                        "if (window.__setAppLanguage) { window.__setAppLanguage('" + escapeJs(currentLang) + "'); } " +
                        "if(window.__setPlayerNickname) { window.__setPlayerNickname('" + escapeJs(nick) + "'); }", 
                        null
                );
            }
        });

        // Loading starts only after both clients and the bridge are set, so the first load already
        // uses them.
        webView.loadUrl(SITE_URL);
    }

    private void setupBottomNav() {
        // Each bar item passes its tab key; these five keys are also the only ones that light a
        // label in selectTab.
        navServer.setOnClickListener(v -> selectTab("server"));
        navNews.setOnClickListener(v -> selectTab("news"));
        navDuels.setOnClickListener(v -> selectTab("duels"));
        navStaff.setOnClickListener(v -> selectTab("staff"));
        navSettings.setOnClickListener(v -> selectTab("settings"));
    }

    private void selectTab(String tab) {
        // Every label turns grey before one is lit. Keys without a bar entry, such as rules,
        // donate, skins and faq, leave all five grey.
        currentTab = tab;
        int enabledColor = Color.parseColor("#55FF55"); // Зелёный MC
        int disabledColor = Color.parseColor("#8E8E98"); // Серый

        // Сбрасываем все иконки/цвета
        labelServer.setTextColor(disabledColor);
        labelNews.setTextColor(disabledColor);
        labelDuels.setTextColor(disabledColor);
        labelStaff.setTextColor(disabledColor);
        labelSettings.setTextColor(disabledColor);

        // Подсвечиваем активную
        if ("server".equals(tab)) labelServer.setTextColor(enabledColor);
        else if ("news".equals(tab)) labelNews.setTextColor(enabledColor);
        else if ("duels".equals(tab)) labelDuels.setTextColor(enabledColor);
        else if ("staff".equals(tab)) labelStaff.setTextColor(enabledColor);
        else if ("settings".equals(tab)) labelSettings.setTextColor(enabledColor);

        // Переключение экранов
        if ("settings".equals(tab)) {
            // The settings screen only hides the WebView, so the page and its history stay loaded.
            webView.setVisibility(View.GONE);
            settingsView.setVisibility(View.VISIBLE);
        } else {
            settingsView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            // Кликаем в WebView соответствующую кнопку, если страница уже прогружена
            String target = "home";
            if ("news".equals(tab)) target = "news";
            else if ("duels".equals(tab)) target = "duels";
            else if ("staff".equals(tab)) target = "staff";
            else if ("rules".equals(tab)) target = "rules";
            else if ("donate".equals(tab)) target = "donate";
            else if ("skins".equals(tab)) target = "skin-viewer";
            else if ("faq".equals(tab)) target = "faq";

            final String finalTarget = target;
            // The click is posted so it runs after the visibility change is handled; if the page
            // has no matching .mc-tab-btn, for example while it is still loading, nothing is
            // clicked.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(
                            "(function() {" +
                            "  var btn = document.querySelector('.mc-tab-btn[data-target=\"" + finalTarget + "\"]');" +
                            "  if (btn) { btn.click(); }" +
                            "})();",
                            null
                    );
                }
            });
        }
    }

    /**
     * Применяет язык ко всем элементам Android-интерфейса и WebView
     */
    public void applyLanguage(String lang) {
        // The field is set and stored first, so later page loads and bridge calls use the new
        // language even if a step below fails.
        this.currentLang = lang;
        LocaleManager.setLanguage(this, lang);

        // Навигация
        labelServer.setText(LocaleManager.getNavServer(lang));
        labelNews.setText(LocaleManager.getNavNews(lang));
        labelDuels.setText(LocaleManager.getNavDuels(lang));
        labelStaff.setText(LocaleManager.getNavStaff(lang));
        labelSettings.setText(LocaleManager.getNavSettings(lang));

        // Настройки
        tvSettingsTitle.setText(LocaleManager.getSettingsTitle(lang));
        tvSettingsLangTitle.setText(LocaleManager.getSettingsLangTitle(lang));

        // Секция обновлений
        tvSettingsUpdateTitle.setText(LocaleManager.getSettingsUpdateTitle(lang));
        // The values from UpdateChecker are used when the package lookup throws; otherwise the
        // installed versionName and version code are shown, the long code cut down to int.
        String vName = UpdateChecker.CURRENT_VERSION_NAME;
        int vCode = UpdateChecker.CURRENT_VERSION_CODE;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vName = pInfo.versionName;
            vCode = (int) pInfo.getLongVersionCode();
        } catch (Exception ignored) {}
        tvAppVersion.setText(LocaleManager.getCurrentVersionText(lang, vName, vCode));
        tvUpdateStatus.setText(LocaleManager.getUpdateStatusDesc(lang));
        btnCheckUpdate.setText(LocaleManager.getCheckUpdateBtn(lang));

        // Уведомления
        tvSettingsNotifyTitle.setText(LocaleManager.getSettingsNotifyTitle(lang));
        cbNews.setText(LocaleManager.getCbNews(lang));
        cbStaff.setText(LocaleManager.getCbStaff(lang));
        cbDuels.setText(LocaleManager.getCbDuels(lang));
        cbOnline.setText(LocaleManager.getCbOnline(lang));

        // Быстрый вход
        tvSettingsQuickTitle.setText(LocaleManager.getQuickNavTitle(lang));
        btnQuickRules.setText(LocaleManager.getBtnRules(lang));
        btnQuickDonate.setText(LocaleManager.getBtnDonate(lang));
        btnQuickSkins.setText(LocaleManager.getBtnSkins(lang));

        // О Приложении
        tvSettingsAboutTitle.setText(LocaleManager.getAboutTitle(lang));
        tvSettingsAboutDesc.setText(LocaleManager.getAboutDesc(lang));

        // Профиль
        if (tvSettingsProfileTitle != null) {
            tvSettingsProfileTitle.setText(LocaleManager.getSettingsProfileTitle(lang));
        }
        if (tvSettingsProfileDesc != null) {
            tvSettingsProfileDesc.setText(LocaleManager.getSettingsProfileDesc(lang));
        }
        if (etPlayerNickname != null) {
            etPlayerNickname.setHint(LocaleManager.getNickHint(lang));
        }
        if (btnSaveNickname != null) {
            btnSaveNickname.setText(LocaleManager.getBtnSaveNick(lang));
        }

        // Подсвечиваем кнопки выбора языков
        btnLangRu.setBackgroundResource("ru".equals(lang) ? R.drawable.bg_mc_button : R.drawable.bg_btn_icon);
        btnLangUk.setBackgroundResource("uk".equals(lang) ? R.drawable.bg_mc_button : R.drawable.bg_btn_icon);
        btnLangEn.setBackgroundResource("en".equals(lang) ? R.drawable.bg_mc_button : R.drawable.bg_btn_icon);

        // Инъекция языка в динамический JavaScript сайта, чтобы он обновил тексты "на лету"
        if (webView != null) {
            webView.evaluateJavascript(
                    "if (window.__setAppLanguage) { window.__setAppLanguage('" + escapeJs(lang) + "'); }",
                    null
            );
        }

        // Немедленно обновляем все активные виджеты на рабочем столе Android под текущий язык
        try {
            // Each placed widget of this provider is redrawn; with none placed the id array is
            // empty and the loop is skipped. Any exception is swallowed, so a widget problem does
            // not stop the language switch.
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            ComponentName thisWidget = new ComponentName(this, ServerStatusWidgetProvider.class);
            int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
            for (int id : appWidgetIds) {
                ServerStatusWidgetProvider.updateAppWidget(this, manager, id);
            }
        } catch (Exception e) {
            // Ошибки обновления виджетов пропускаем
        }
    }

    private void setupSettings() {
        // The notification choices live in this preferences file; each defaults to true, so a
        // notification stays enabled until its box is unchecked.
        SharedPreferences sp = getSharedPreferences("evnono_sync_prefs", MODE_PRIVATE);

        // Чекбоксы уведомлений
        cbNews.setChecked(sp.getBoolean("notify_news", true));
        cbStaff.setChecked(sp.getBoolean("notify_staff", true));
        cbDuels.setChecked(sp.getBoolean("notify_duels", true));
        cbOnline.setChecked(sp.getBoolean("notify_online", true));

        // Listeners are attached after the stored values are set, so loading them writes nothing
        // back; apply writes each change asynchronously.
        cbNews.setOnCheckedChangeListener((buttonView, isChecked) -> 
                sp.edit().putBoolean("notify_news", isChecked).apply());
        cbStaff.setOnCheckedChangeListener((buttonView, isChecked) -> 
                sp.edit().putBoolean("notify_staff", isChecked).apply());
        cbDuels.setOnCheckedChangeListener((buttonView, isChecked) -> 
                sp.edit().putBoolean("notify_duels", isChecked).apply());
        cbOnline.setOnCheckedChangeListener((buttonView, isChecked) -> 
                sp.edit().putBoolean("notify_online", isChecked).apply());

        // Кнопки выбора языков
        btnLangRu.setOnClickListener(v -> applyLanguage("ru"));
        btnLangUk.setOnClickListener(v -> applyLanguage("uk"));
        btnLangEn.setOnClickListener(v -> applyLanguage("en"));

        // Ручная проверка обновлений
        btnCheckUpdate.setOnClickListener(v -> 
                UpdateChecker.check(MainActivity.this, true, null)
        );

        // Быстрые клики
        btnQuickRules.setOnClickListener(v -> selectTab("rules"));
        btnQuickDonate.setOnClickListener(v -> selectTab("donate"));
        btnQuickSkins.setOnClickListener(v -> selectTab("skins"));
        btnQuickFaq.setOnClickListener(v -> selectTab("faq"));
    }

    private void copyIpToClipboard() {
        // The clip text and the toast both use host:port, for example mcserver.example:19132; with
        // no clipboard service nothing is copied and no toast is shown.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("EVNONO IP", SERVER_IP + ":" + SERVER_PORT);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, LocaleManager.getIpCopiedToast(currentLang, SERVER_IP + ":" + SERVER_PORT), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Оперативное сохранение никнейма и транслирование его на рабочие виджеты Android
     */
    public void saveNickname(String name) {
        // Null becomes empty and spaces are trimmed, so "  Steve " is stored as "Steve"; an empty
        // name is stored too, which clears the nickname.
        if (name == null) name = "";
        name = name.trim();
        
        // Сохраняем ник
        LocaleManager.setNickname(this, name);
        
        // Обновляем текущее активное текстовое поле, если преобразование идет снаружи
        if (etPlayerNickname != null && !etPlayerNickname.getText().toString().equals(name)) {
            etPlayerNickname.setText(name);
        }

        // Оповещаем JS сайта, чтобы вся страница моментально подхватила новый ник
        if (webView != null) {
            // Sends the saved name to the open page; pages loaded later get it in onPageFinished.
            webView.evaluateJavascript(
                    "if(window.__setPlayerNickname) { window.__setPlayerNickname('" + escapeJs(name) + "'); }",
                    null
            );
        }

        // Обновляем все виджеты, чтобы они показали новый никнейм
        ServerStatusWidgetProvider.updateAllWidgets(this);

        // An empty nickname is shown as "—" in the confirmation toast.
        Toast.makeText(this, LocaleManager.getNickSavedToast(currentLang, name.isEmpty() ? "—" : name), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back leaves settings for the server tab first, then walks the WebView history, and only
        // then falls back to the default action, which closes the activity.
        if (settingsView.getVisibility() == View.VISIBLE) {
            selectTab("server");
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
