/*
 * Keeps the app's UI language and player nickname in the private "evnono_sync_prefs" preferences
 * file, and turns a language code into hard-coded Russian, Ukrainian or English text for screens,
 * the home-screen widget, toasts and the update dialog. Callers read the code with getLanguage and
 * pass it to the static text getters. Each getter returns Russian for any code it does not test,
 * including null, so a bad code never throws. getNextLanguage drives a language toggle, and
 * setLanguage stores only one of the three known codes. Nicknames are trimmed when saved and when
 * shown.
 */
package top.evnono.app;

import android.content.Context;
import android.content.SharedPreferences;

public class LocaleManager {

    /**
     * Preference key for the language code. It lives in the same "evnono_sync_prefs" file as the
     * nickname key, and that file name is written out literally in four methods, so renaming it
     * means changing all four or saved values stop being found.
     */
    public static final String PREF_LANG = "app_lang";
    /**
     * Comparisons always call equals on these constants rather than on the argument, which is why
     * a null language code falls through to the Russian branch instead of throwing.
     */
    public static final String LANG_RU = "ru";
    public static final String LANG_UK = "uk";
    public static final String LANG_EN = "en";

    /**
     * Returns "ru" when no language has been saved yet. setLanguage only ever writes one of the
     * three codes, so a value written through it is always one the getters recognise.
     */
    public static String getLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("evnono_sync_prefs", Context.MODE_PRIVATE);
        return prefs.getString(PREF_LANG, LANG_RU);
    }

    public static void setLanguage(Context context, String lang) {
        // Any code other than the three known ones, including null or "de", is saved as "ru". This
        // keeps the stored value inside the set that getNextLanguage and the text getters
        // understand.
        if (!LANG_RU.equals(lang) && !LANG_UK.equals(lang) && !LANG_EN.equals(lang)) {
            lang = LANG_RU;
        }
        SharedPreferences prefs = context.getSharedPreferences("evnono_sync_prefs", Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so a getLanguage call right after this already sees the new code.
        prefs.edit().putString(PREF_LANG, lang).apply();
    }

    /**
     * Cycles ru → uk → en → ru for a toggle button. An unknown or null code restarts the cycle at
     * "ru", so getNextLanguage("en") and getNextLanguage("xx") both return "ru".
     */
    public static String getNextLanguage(String currentLang) {
        if (LANG_RU.equals(currentLang)) return LANG_UK;
        if (LANG_UK.equals(currentLang)) return LANG_EN;
        return LANG_RU;
    }

    public static String getLangHeaderLabel(String lang) {
        if (LANG_UK.equals(lang)) return "🌐 UK";
        if (LANG_EN.equals(lang)) return "🌐 EN";
        return "🌐 RU";
    }

    public static String getPlayButton(String lang) {
        if (LANG_UK.equals(lang)) return "🚀 У ГРУ";
        if (LANG_EN.equals(lang)) return "🚀 PLAY";
        return "🚀 В ИГРУ";
    }

    /**
     * Only English is tested. A "uk" code takes the shared fallback "Сервер", so Ukrainian and
     * Russian show the same word here.
     */
    public static String getNavServer(String lang) {
        if (LANG_EN.equals(lang)) return "Server";
        return "Сервер";
    }

    public static String getNavNews(String lang) {
        if (LANG_UK.equals(lang)) return "Новини";
        if (LANG_EN.equals(lang)) return "News";
        return "Новости";
    }

    public static String getNavDuels(String lang) {
        if (LANG_UK.equals(lang)) return "Дуелі";
        if (LANG_EN.equals(lang)) return "Duels";
        return "Дуэли";
    }

    /**
     * As in getNavServer, only English has its own text, and Ukrainian reuses the Russian
     * fallback.
     */
    public static String getNavStaff(String lang) {
        if (LANG_EN.equals(lang)) return "Staff";
        return "Стафф";
    }

    public static String getNavSettings(String lang) {
        if (LANG_UK.equals(lang)) return "Налаштування";
        if (LANG_EN.equals(lang)) return "Settings";
        return "Настройки";
    }

    public static String getSettingsTitle(String lang) {
        if (LANG_UK.equals(lang)) return "⚙️ Налаштування та оновлення";
        if (LANG_EN.equals(lang)) return "⚙️ Settings & Updates";
        return "⚙️ Настройки и обновления";
    }

    public static String getSettingsLangTitle(String lang) {
        if (LANG_UK.equals(lang)) return "🌐 Мова додатку";
        if (LANG_EN.equals(lang)) return "🌐 App Language";
        return "🌐 Язык приложения";
    }

    public static String getSettingsUpdateTitle(String lang) {
        if (LANG_UK.equals(lang)) return "Оновлення додатку";
        if (LANG_EN.equals(lang)) return "App Updates";
        return "Обновление приложения";
    }

    /**
     * Version name and build number are inserted as given. For example, ("en", "1.3", 5) gives
     * "Current version: 1.3 (Build 5)", and ("ru", "1.3", 5) gives "Текущая версия: 1.3 (Сборка
     * 5)".
     */
    public static String getCurrentVersionText(String lang, String versionName, int versionCode) {
        if (LANG_UK.equals(lang)) return "Поточна версія: " + versionName + " (Збірка " + versionCode + ")";
        if (LANG_EN.equals(lang)) return "Current version: " + versionName + " (Build " + versionCode + ")";
        return "Текущая версия: " + versionName + " (Сборка " + versionCode + ")";
    }

    public static String getUpdateStatusDesc(String lang) {
        if (LANG_UK.equals(lang)) return "Нові версії встановлюються поверх старої, дані не втрачаються.";
        if (LANG_EN.equals(lang)) return "New versions install seamlessly over current ones without data loss.";
        return "Новые версии устанавливаются поверх старой, данные не теряются.";
    }

    public static String getCheckUpdateBtn(String lang) {
        if (LANG_UK.equals(lang)) return "ПЕРЕВІРИТИ ОНОВЛЕННЯ";
        if (LANG_EN.equals(lang)) return "CHECK FOR UPDATES";
        return "ПРОВЕРИТЬ ОБНОВЛЕНИЯ";
    }

    public static String getSettingsNotifyTitle(String lang) {
        if (LANG_UK.equals(lang)) return "Автоматичні сповіщення";
        if (LANG_EN.equals(lang)) return "Automatic Notifications";
        return "Автоматические уведомления";
    }

    public static String getCbNews(String lang) {
        if (LANG_UK.equals(lang)) return "Свіжі новини та івенти";
        if (LANG_EN.equals(lang)) return "Fresh news and events";
        return "Свежие новости и ивенты";
    }

    public static String getCbStaff(String lang) {
        if (LANG_UK.equals(lang)) return "Зміни стаффу (призначення/розжалування/варни)";
        if (LANG_EN.equals(lang)) return "Staff changes (promotions/demotions/warns)";
        return "Изменения стаффа (назначения/разжалования/варны)";
    }

    public static String getCbDuels(String lang) {
        if (LANG_UK.equals(lang)) return "Зміна лідерів дуелей та сезони";
        if (LANG_EN.equals(lang)) return "Duel leaderboards and seasons";
        return "Смена лидеров дуэлей и сезоны";
    }

    public static String getCbOnline(String lang) {
        if (LANG_UK.equals(lang)) return "Піки онлайну та статус сервера";
        if (LANG_EN.equals(lang)) return "Peak player count and server status";
        return "Пики онлайна и статус сервера";
    }

    public static String getQuickNavTitle(String lang) {
        if (LANG_UK.equals(lang)) return "Швидкий перехід до розділів";
        if (LANG_EN.equals(lang)) return "Quick Section Navigation";
        return "Быстрый переход к разделам";
    }

    /**
     * Only English is tested, so "uk" gets the Russian-branch label.
     */
    public static String getBtnRules(String lang) {
        if (LANG_EN.equals(lang)) return "📜 Rules";
        return "📜 Правила";
    }

    /**
     * Only English differs; Russian and Ukrainian both show the fallback label.
     */
    public static String getBtnDonate(String lang) {
        if (LANG_EN.equals(lang)) return "🛒 Store";
        return "🛒 Донат";
    }

    public static String getBtnSkins(String lang) {
        if (LANG_UK.equals(lang)) return "🎭 3D Скіни";
        if (LANG_EN.equals(lang)) return "🎭 3D Skins";
        return "🎭 3D Скины";
    }

    public static String getAboutTitle(String lang) {
        if (LANG_UK.equals(lang)) return "Про додаток EVNONO";
        if (LANG_EN.equals(lang)) return "About EVNONO App";
        return "О приложении EVNONO";
    }

    public static String getAboutDesc(String lang) {
        if (LANG_UK.equals(lang)) return "Офіційний додаток «Сервер у кишені» для Minecraft Bedrock Edition (Android 10–16). Включає віджет робочого столу, авто-сповіщення та безшовне оновлення.";
        if (LANG_EN.equals(lang)) return "Official 'Server in your pocket' companion app for Minecraft Bedrock Edition (Android 10–16). Includes desktop widget, push alerts, and seamless updates.";
        return "Официальное приложение «Сервер в кармане» для Minecraft Bedrock Edition (Android 10–16). Включает виджет рабочего стола, авто-уведомления и бесшовное обновление.";
    }

    /**
     * The IP is appended verbatim with no formatting or null check, so a null ip shows up as the
     * text "null" at the end of the toast.
     */
    public static String getIpCopiedToast(String lang, String ip) {
        if (LANG_UK.equals(lang)) return "🟢 IP сервера скопійовано: " + ip;
        if (LANG_EN.equals(lang)) return "🟢 Server IP copied: " + ip;
        return "🟢 IP сервера скопирован: " + ip;
    }

    /**
     * A "v" is prepended, so the version should be passed without one. For example, "1.3" gives
     * "...EVNONO v1.3".
     */
    public static String getLatestVersionToast(String lang, String version) {
        if (LANG_UK.equals(lang)) return "У вас встановлена остання версія EVNONO v" + version;
        if (LANG_EN.equals(lang)) return "You have the latest version of EVNONO v" + version;
        return "У вас установлена последняя версия EVNONO v" + version;
    }

    /**
     * Like getLatestVersionToast, a "v" is written before the version, so "1.4" in English becomes
     * "Update available v1.4".
     */
    public static String getUpdateDialogTitle(String lang, String version) {
        if (LANG_UK.equals(lang)) return "Доступне оновлення v" + version;
        if (LANG_EN.equals(lang)) return "Update available v" + version;
        return "Доступно обновление v" + version;
    }

    public static String getUpdateDialogBtnDownload(String lang) {
        if (LANG_UK.equals(lang)) return "Завантажити та встановити";
        if (LANG_EN.equals(lang)) return "Download & Install";
        return "Скачать и установить";
    }

    public static String getUpdateDialogBtnLater(String lang) {
        if (LANG_UK.equals(lang)) return "Пізніше";
        if (LANG_EN.equals(lang)) return "Later";
        return "Позже";
    }

    public static String getWidgetOnlineBadge(String lang) {
        if (LANG_UK.equals(lang)) return "🟢 В МЕРЕЖІ";
        if (LANG_EN.equals(lang)) return "🟢 ONLINE";
        return "🟢 В СЕТИ";
    }

    public static String getWidgetOfflineBadge(String lang) {
        if (LANG_UK.equals(lang)) return "🔴 ОФЛАЙН";
        if (LANG_EN.equals(lang)) return "🔴 OFFLINE";
        return "🔴 ОФФЛАЙН";
    }

    /**
     * The count is inserted unformatted. For example, ("en", 42) gives "of 42 players online", and
     * ("uk", 42) gives "з 42 гравців онлайн".
     */
    public static String getWidgetOnlineSuffix(String lang, int online) {
        if (LANG_UK.equals(lang)) return "з " + online + " гравців онлайн";
        if (LANG_EN.equals(lang)) return "of " + online + " players online";
        return "из " + online + " игроков онлайн";
    }

    public static String getWidgetMaintenance(String lang) {
        if (LANG_UK.equals(lang)) return "Сервер на техобслуговуванні";
        if (LANG_EN.equals(lang)) return "Server under maintenance";
        return "Сервер на техобслуживании";
    }

    /**
     * Mode name and version range are fixed text, and only the mode word is translated, so
     * changing the supported versions means editing all three strings.
     */
    public static String getWidgetMode(String lang) {
        if (LANG_UK.equals(lang)) return "Виживання+ • 1.20-1.26";
        if (LANG_EN.equals(lang)) return "Survival+ • 1.20-1.26";
        return "Выживание+ • 1.20-1.26";
    }

    /**
     * timeStr is shown exactly as the caller formats it. No time formatting happens here, so the
     * displayed format is the caller's choice.
     */
    public static String getWidgetUpdated(String lang, String timeStr) {
        if (LANG_UK.equals(lang)) return "Оновлено: " + timeStr;
        if (LANG_EN.equals(lang)) return "Updated: " + timeStr;
        return "Обновлено: " + timeStr;
    }

    public static String getWidgetRefreshBtn(String lang) {
        if (LANG_UK.equals(lang)) return "⟳ Оновити";
        if (LANG_EN.equals(lang)) return "⟳ Refresh";
        return "⟳ Обновить";
    }

    public static String getWidgetPlayBtn(String lang) {
        if (LANG_UK.equals(lang)) return "▶ Грати";
        if (LANG_EN.equals(lang)) return "▶ Play";
        return "▶ Играть";
    }

    public static String getWidgetPlayer(String lang, String playerNick) {
        // A saved nickname takes priority over the language, so all three languages show the same
        // nick. Only surrounding whitespace is dropped: " Steve " shows as "👤 Steve". A null,
        // empty or whitespace-only nick falls through to the localised prompt asking the user to
        // set one.
        if (playerNick != null && !playerNick.trim().isEmpty()) {
            return "👤 " + playerNick.trim();
        }
        if (LANG_UK.equals(lang)) return "👤 Вказати нік";
        if (LANG_EN.equals(lang)) return "👤 Set nick";
        return "👤 Указать ник";
    }

    public static String getWidgetRefreshing(String lang) {
        if (LANG_UK.equals(lang)) return "⏳ Оновлення...";
        if (LANG_EN.equals(lang)) return "⏳ Updating...";
        return "⏳ Обновление...";
    }

    public static String getWidgetRefreshToast(String lang) {
        if (LANG_UK.equals(lang)) return "Оновлення статусу сервера EVNONO...";
        if (LANG_EN.equals(lang)) return "Refreshing EVNONO server status...";
        return "Обновление статуса сервера EVNONO...";
    }

    /**
     * Example: ("ru", 17) gives "Статус обновлен! Онлайн: 17". The number is taken as passed,
     * without any range check.
     */
    public static String getWidgetRefreshedToast(String lang, int online) {
        if (LANG_UK.equals(lang)) return "Статус оновлено! Онлайн: " + online;
        if (LANG_EN.equals(lang)) return "Status updated! Online: " + online;
        return "Статус обновлен! Онлайн: " + online;
    }

    public static String getWidgetNetworkErrorToast(String lang) {
        if (LANG_UK.equals(lang)) return "Не вдалося оновити статус (помилка мережі)";
        if (LANG_EN.equals(lang)) return "Failed to update status (network error)";
        return "Не удалось обновить статус (ошибка сети)";
    }

    public static String getMinecraftNotInstalled(String lang) {
        if (LANG_UK.equals(lang)) return "Minecraft Bedrock не встановлено на пристрої!";
        if (LANG_EN.equals(lang)) return "Minecraft Bedrock is not installed on your device!";
        return "Minecraft Bedrock не установлен на устройстве!";
    }

    /**
     * Same nickname-first rule as getWidgetPlayer. The placeholder here is just the word for
     * "nick", not a prompt to set it.
     */
    public static String getPlayerHeaderLabel(String lang, String playerNick) {
        if (playerNick != null && !playerNick.trim().isEmpty()) {
            return "👤 " + playerNick.trim();
        }
        if (LANG_UK.equals(lang)) return "👤 Нік";
        if (LANG_EN.equals(lang)) return "👤 Nick";
        return "👤 Ник";
    }

    public static String getSettingsProfileTitle(String lang) {
        if (LANG_UK.equals(lang)) return "👤 Ігровий профіль";
        if (LANG_EN.equals(lang)) return "👤 Player Profile";
        return "👤 Игровой профиль";
    }

    public static String getSettingsProfileDesc(String lang) {
        if (LANG_UK.equals(lang)) return "Ваш нікнейм використовується всюди: у віджеті, для завантаження 3D скіна, статистики ELO дуелей та донату.";
        if (LANG_EN.equals(lang)) return "Your nickname is used everywhere: in widget, 3D skin loader, ELO duels stats, and store perks.";
        return "Ваш никнейм используется везде: в виджете, для загрузки 3D скина, статистики ELO дуэлей и доната.";
    }

    public static String getNickHint(String lang) {
        if (LANG_UK.equals(lang)) return "Ваш нікнейм (наприклад, Steve)";
        if (LANG_EN.equals(lang)) return "Your nickname (e.g. Steve)";
        return "Ваш никнейм (например, Steve)";
    }

    public static String getBtnSaveNick(String lang) {
        if (LANG_UK.equals(lang)) return "Зберегти";
        if (LANG_EN.equals(lang)) return "Save";
        return "Сохранить";
    }

    /**
     * The nick is appended as passed. Show the trimmed value that setNickname stores, or the toast
     * can differ from what is actually saved.
     */
    public static String getNickSavedToast(String lang, String nick) {
        if (LANG_UK.equals(lang)) return "Нікнейм збережено: " + nick;
        if (LANG_EN.equals(lang)) return "Nickname saved: " + nick;
        return "Никнейм сохранён: " + nick;
    }

    /**
     * Returns "" when no nickname has been saved. The display getters treat "" like null and show
     * their placeholder.
     */
    public static String getNickname(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("evnono_sync_prefs", Context.MODE_PRIVATE);
        return prefs.getString("user_player_nickname", "");
    }

    public static void setNickname(Context context, String nickname) {
        // Null is turned into "" so that trim() cannot throw. Trimming means " Steve " is stored
        // as "Steve", and a whitespace-only entry is stored as "", which clears the nickname. The
        // write uses apply(), so it finishes in the background.
        if (nickname == null) nickname = "";
        SharedPreferences prefs = context.getSharedPreferences("evnono_sync_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("user_player_nickname", nickname.trim()).apply();
    }
}
