/*
 * Translates fixed Finnish interface strings into English, Russian, Swedish or German by looking
 * up the Finnish text in a static table that is built once when the class initialises. The Finnish
 * text itself is the key, so a caller passes the exact Finnish string and gets back the string for
 * the chosen language code. Finnish requests return the key unchanged, except for two abbreviation
 * keys. A text missing from the table is tried against a few numbered patterns and is otherwise
 * returned as given. The static block writes every entry through the private put helper, and after
 * class initialisation the table is only read.
 */
package fi.solletia.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members and a private constructor, so it works as a lookup utility and is never
 * instantiated. Package-private visibility limits its callers to this package.
 */
final class AppText {
    /**
     * Maps each Finnish source string to a four-slot array: English at 0, Russian at 1, Swedish at
     * 2, German at 3. translate picks the slot in that same order, so adding a language means
     * changing put, the array and the index chooser together. A plain HashMap without locking is
     * enough because every write happens in the static initialiser. Java's class-initialisation
     * rules make those writes visible to any thread that later uses the class.
     */
    private static final Map<String, String[]> STRINGS = new HashMap<>();

    static {
        // Arguments follow put's parameter order: the Finnish key, then English, Russian, Swedish
        // and German. Nothing checks the content of the values, so swapping two translations here
        // would show the wrong language without any error.
        put("Kuka katsoo?", "Who’s watching?", "Кто смотрит?", "Vem tittar?", "Wer schaut?");
        put("Poista katseluprofiili", "Delete viewing profile", "Удалить профиль просмотра", "Ta bort tittarprofil", "Sehprofil löschen");
        // Several keys are whole sentences that end in a full stop. Lookup is an exact string
        // match, so a caller passing the sentence without its stop misses the entry and gets the
        // Finnish text back unchanged.
        put("Profiilin suosikit ja katseluhistoria poistetaan pysyvästi.", "This profile’s favourites and viewing history will be permanently deleted.", "Избранное и история просмотров этого профиля будут удалены навсегда.", "Profilens favoriter och visningshistorik tas bort permanent.", "Die Favoriten und der Wiedergabeverlauf dieses Profils werden dauerhaft gelöscht.");
        put("Anna profiilille nimi.", "Enter a profile name.", "Введите имя профиля.", "Ange ett profilnamn.", "Gib einen Profilnamen ein.");
        put("Profiilia ei voitu nimetä uudelleen.", "Could not rename the profile.", "Не удалось переименовать профиль.", "Det gick inte att byta namn på profilen.", "Das Profil konnte nicht umbenannt werden.");
        put("Profiilia ei voitu poistaa.", "Could not delete the profile.", "Не удалось удалить профиль.", "Det gick inte att ta bort profilen.", "Das Profil konnte nicht gelöscht werden.");
        // This key and the plain Takaisin key further down are separate entries with different
        // translations. Sharing a first word does not make one a fallback for the other.
        put("Takaisin katseluun", "Back to live TV", "Вернуться к просмотру", "Tillbaka till direktsändningen", "Zurück zum Live-TV");
        // A number inside a key is plain text, not a parameter. Changing the trial length means
        // editing this key, all four translations, and any code that passes this exact Finnish
        // string.
        put("Kokeile 7 päivää ilmaiseksi", "Try free for 7 days", "Попробовать бесплатно 7 дней", "Prova gratis i 7 dagar", "7 Tage kostenlos testen");
        put("Seitsemän päivän Premium-kokeilu alkoi.", "Your 7-day Premium trial has started.", "Начался семидневный пробный период Premium.", "Din kostnadsfria provperiod för Premium på sju dagar har börjat.", "Deine siebentägige Premium-Testphase hat begonnen.");
        put("Premium on yhdistetty toiseen laitteeseen.", "Premium is linked to another device.", "Premium привязан к другому устройству.", "Premium är kopplat till en annan enhet.", "Premium ist mit einem anderen Gerät verknüpft.");
        put("Valmis", "Done", "Готово", "Klar", "Fertig");
        // The four track-check strings cover the idle, action, cancel and in-progress wording as
        // separate keys. Each must be passed in full because there is no partial matching.
        put("Raitoja ei tarkistettu", "Tracks unverified", "Дорожки не проверены", "Spår ej kontrollerade", "Spuren ungeprüft");
        // The limit of 12 is fixed text, like other numbers embedded in keys. It only matches a
        // caller that uses this exact figure and wording.
        put("Tarkista kieliraidat (enintään 12)", "Check language tracks (up to 12)", "Проверить дорожки (до 12)", "Kontrollera språkspår (upp till 12)", "Sprachen prüfen (bis zu 12)");
        put("Keskeytä raitojen tarkistus", "Cancel track check", "Отменить проверку дорожек", "Avbryt kontrollen", "Spurprüfung abbrechen");
        put("Tarkistetaan kieliraitoja…", "Checking language tracks…", "Проверяем языковые дорожки…", "Kontrollerar språkspår…", "Sprachen werden geprüft…");
        // Empty-result messages like this are ordinary entries. If the key is missing or misspelt,
        // the Finnish sentence is shown unchanged instead of raising an error.
        put("Tarkistettavia videoita ei löytynyt.", "No videos to check.", "Нет видео для проверки.", "Inga videor att kontrollera.", "Keine Videos zum Prüfen.");
        put("Valikko", "Menu", "Меню", "Meny", "Menü");
        put("Oma tili", "My account", "Мой аккаунт", "Mitt konto", "Mein Konto");
        put("Katseluprofiili", "Viewer profile", "Профиль просмотра", "Tittarprofil", "Sehprofil");
        put("Muokkaa profiileja", "Edit profiles", "Редактировать профили", "Redigera profiler", "Profile bearbeiten");
        put("Oma kuva", "Custom photo", "Своё фото", "Egen bild", "Eigenes Foto");
        put("Lajittele ja suodata", "Sort and filter", "Сортировка и фильтры", "Sortera och filtrera", "Sortieren und filtern");
        put("Lähteen järjestys", "Source order", "Порядок источника", "Källans ordning", "Quellreihenfolge");
        // Each value carries its own alphabet range (A–Z in English and German, A–Ö in Swedish).
        // The dash in the key is an en dash, so a key typed with a hyphen-minus would not be
        // found.
        put("Nimen mukaan (A–Ö)", "By name (A–Z)", "По названию", "Efter namn (A–Ö)", "Nach Name (A–Z)");
        put("Tekstityksen kieli", "Subtitle language", "Язык субтитров", "Textningsspråk", "Untertitelsprache");
        put("Ääniraidan kieli", "Audio language", "Язык аудиодорожки", "Ljudspråk", "Audiosprache");
        put("Poista kielisuodattimet", "Clear language filters", "Сбросить языковые фильтры", "Rensa språkfilter", "Sprachfilter zurücksetzen");
        // Long explanatory sentences are keyed in full. Any wording change to the Finnish text
        // must be mirrored here, or the lookup quietly falls back to Finnish.
        put("Lähde ei ilmoita valittua kieliraitaa näille nimikkeille.", "No titles from this source list the selected language.", "Источник не указал выбранный язык для этих названий.", "Källan anger inte valt språk för dessa titlar.", "Die Quelle gibt die gewählte Sprache für diese Titel nicht an.");
        put("Tämä on erikseen jaettava testiversio.", "This preview is distributed separately.", "Эта тестовая версия распространяется отдельно.", "Denna testversion distribueras separat.", "Diese Testversion wird separat bereitgestellt.");
        // put always builds a four-slot array, so every language has a value even where, as with
        // German here, it repeats the English word.
        put("Selain", "Browser", "Браузер", "Webbläsare", "Browser");
        put("Koti", "Home", "Главная", "Hem", "Startseite");
        put("Osoite tai haku", "Address or search", "Адрес или поиск", "Adress eller sökning", "Adresse oder Suche");
        put("Avaa osoite tai hae", "Open address or search", "Открыть адрес или искать", "Öppna adress eller sök", "Adresse öffnen oder suchen");
        put("Kirjanmerkit", "Bookmarks", "Закладки", "Bokmärken", "Lesezeichen");
        // The star mentioned in this help text is a separate interface element. Only the sentence
        // itself is translated here.
        put("Avaa sivu ja lisää se kirjanmerkkeihin tähdellä.", "Open a page and select the star to bookmark it.", "Откройте страницу и нажмите на звёздочку, чтобы добавить закладку.", "Öppna en sida och välj stjärnan för att lägga till ett bokmärke.", "Öffne eine Seite und wähle den Stern, um ein Lesezeichen hinzuzufügen.");
        put("Lisää kirjanmerkki", "Add bookmark", "Добавить закладку", "Lägg till bokmärke", "Lesezeichen hinzufügen");
        put("Tallennettu kirjanmerkki", "Saved bookmark", "Сохранённая закладка", "Sparat bokmärke", "Gespeichertes Lesezeichen");
        put("Poista kirjanmerkki", "Remove bookmark", "Удалить закладку", "Ta bort bokmärke", "Lesezeichen entfernen");
        put("Kirjanmerkki lisätty.", "Bookmark added.", "Закладка добавлена.", "Bokmärke tillagt.", "Lesezeichen hinzugefügt.");
        // The maximum of 100 bookmarks is written into the key and every translation as text.
        // Changing the figure means editing all five strings together.
        put("Kirjanmerkkien enimmäismäärä on 100.", "You can save up to 100 bookmarks.", "Можно сохранить до 100 закладок.", "Du kan spara upp till 100 bokmärken.", "Du kannst bis zu 100 Lesezeichen speichern.");
        put("Siirry verkkosivulle", "Move to the web page", "Перейти к странице", "Gå till webbsidan", "Zur Webseite wechseln");
        put("Sivua ei voitu ladata.", "Could not load the page.", "Не удалось загрузить страницу.", "Sidan kunde inte läsas in.", "Die Seite konnte nicht geladen werden.");
        put("Osoitetta ei voi avata.", "This address cannot be opened.", "Этот адрес нельзя открыть.", "Adressen kunde inte öppnas.", "Die Adresse kann nicht geöffnet werden.");
        // Platform names inside a value are kept as they are in every slot. The table treats them
        // as ordinary text.
        put("Androidin WebView ei ole käytettävissä.", "Android WebView is unavailable.", "Android WebView недоступен.", "Android WebView är inte tillgänglig.", "Android WebView ist nicht verfügbar.");
        put("Selain suljettiin. Voit avata sen uudelleen.", "Browser closed. You can reopen it.", "Браузер закрыт. Его можно открыть снова.", "Webbläsaren stängdes. Du kan öppna den igen.", "Der Browser wurde geschlossen. Du kannst ihn erneut öffnen.");
        // This plural heading and the singular Katseluprofiili key above are separate entries.
        // Choosing the right form is up to the caller, since translate never inflects words.
        put("Katseluprofiilit", "Viewer profiles", "Профили просмотра", "Tittarprofiler", "Sehprofile");
        put("Katseluprofiilit vaativat tilille aktivoidun Premiumin.", "Viewer profiles require Premium on your account.", "Для профилей просмотра нужен Premium на аккаунте.", "Tittarprofiler kräver Premium på kontot.", "Sehprofile erfordern Premium für dein Konto.");
        put("Pääprofiili", "Main profile", "Основной профиль", "Huvudprofil", "Hauptprofil");
        put("Valitse profiili", "Select profile", "Выбрать профиль", "Välj profil", "Profil wählen");
        put("Vaihda profiilikuva", "Change profile picture", "Изменить фото профиля", "Byt profilbild", "Profilbild ändern");
        put("Luo katseluprofiili", "Create viewer profile", "Создать профиль просмотра", "Skapa tittarprofil", "Sehprofil erstellen");
        put("Valitse profiilikuva", "Choose profile picture", "Выбрать фото профиля", "Välj profilbild", "Profilbild wählen");
        // The upload prompt and the QR instruction after it are separate keys. Each is looked up
        // on its own, so the two can be changed independently.
        put("Lataa kuva puhelimesta", "Upload a photo from your phone", "Загрузить фото с телефона", "Ladda upp en bild från mobilen", "Foto vom Handy hochladen");
        put("Skannaa QR-koodi ja valitse kuva puhelimesta.", "Scan the QR code and choose a photo on your phone.", "Отсканируйте QR-код и выберите фото на телефоне.", "Skanna QR-koden och välj en bild på mobilen.", "Scanne den QR-Code und wähle ein Foto auf dem Handy.");
        // The profile limit is spelled out as a word in every language, not as a digit. The
        // numbered-pattern branches in translate therefore never apply to it.
        put("Profiilia ei voitu luoda. Tilillä voi olla enintään kahdeksan lisäprofiilia.", "Profile could not be created. Accounts can have up to eight additional profiles.", "Не удалось создать профиль. Можно добавить до восьми профилей.", "Profilen kunde inte skapas. Kontot kan ha högst åtta extra profiler.", "Profil konnte nicht erstellt werden. Pro Konto sind bis zu acht zusätzliche Profile möglich.");
        put("Synkronoi soittolistat", "Sync playlists", "Синхронизировать плейлисты", "Synkronisera spellistor", "Wiedergabelisten synchronisieren");
        // A key may be a question with its question mark. The punctuation is part of the exact
        // match.
        put("Tallenna tämän laitteen M3U-linkit ja Xtream-lähteet SolleTia-tilille?", "Save M3U links and Xtream sources from this device to your SolleTia account?", "Сохранить M3U-ссылки и источники Xtream с этого устройства в аккаунте SolleTia?", "Spara enhetens M3U-länkar och Xtream-källor på ditt SolleTia-konto?", "M3U-Links und Xtream-Quellen dieses Geräts im SolleTia-Konto speichern?");
        put("Siirretäänkö katselu tähän laitteeseen?", "Transfer playback to this device?", "Перенести просмотр на это устройство?", "Flytta uppspelningen till den här enheten?", "Wiedergabe auf dieses Gerät übertragen?");
        // Two-sentence keys are one entry. Splitting the Finnish text into two calls would miss
        // this entry and return each half unchanged.
        put("Toisella laitteella on toisto käynnissä. Se pysäytetään ennen uuden toiston aloitusta.", "Another device is playing. It will stop before playback starts here.", "На другом устройстве идёт воспроизведение. Оно остановится перед запуском здесь.", "En annan enhet spelar upp. Den pausas innan uppspelningen börjar här.", "Ein anderes Gerät spielt gerade ab. Die Wiedergabe dort endet vor dem Start hier.");
        put("Siirrä katselu", "Transfer playback", "Перенести просмотр", "Flytta uppspelning", "Wiedergabe übertragen");
        put("Toistoa ei voitu aloittaa. Tarkista yhteys ja kokeile uudelleen.", "Playback could not start. Check your connection and try again.", "Не удалось запустить воспроизведение. Проверьте подключение и повторите попытку.", "Uppspelningen kunde inte starta. Kontrollera anslutningen och försök igen.", "Wiedergabe konnte nicht starten. Prüfe die Verbindung und versuche es erneut.");
        put("Toisto pysäytettiin. Voit avata kanavan uudelleen.", "Playback stopped. You can reopen the channel.", "Воспроизведение остановлено. Вы можете открыть канал снова.", "Uppspelningen stoppades. Du kan öppna kanalen igen.", "Die Wiedergabe wurde gestoppt. Du kannst den Sender erneut öffnen.");
        put("Ei aktiivinen", "Inactive", "Неактивно", "Inaktivt", "Inaktiv");
        put("Siirry katseluun", "Start watching", "Начать просмотр", "Börja titta", "Ansehen");
        put("Listojen siivous", "Playlist cleanup", "Очистка списков", "Rensa spellistor", "Wiedergabelisten aufräumen");
        // The channel-cleanup and ordering labels from here to the rename confirmation are
        // independent keys. Their grouping in the source only helps reading.
        put("Piilota kloonikanavat", "Hide duplicate channels", "Скрыть дубликаты каналов", "Dölj kanalduplikat", "Doppelte Sender ausblenden");
        put("Kanavien järjestys", "Channel order", "Порядок каналов", "Kanalordning", "Senderreihenfolge");
        put("Soittolistan järjestys", "Playlist order", "Порядок плейлиста", "Spellistans ordning", "Reihenfolge der Wiedergabeliste");
        // The reverse-order label is a separate key from the forward one. Each language writes its
        // own letter range, and the Finnish key uses an en dash.
        put("Nimi A–Ö", "Name A–Z", "Имя А–Я", "Namn A–Ö", "Name A–Z");
        put("Nimi Ö–A", "Name Z–A", "Имя Я–А", "Namn Ö–A", "Name Z–A");
        // The update prompt, progress, interruption and success messages that follow are four
        // separate keys for the stages of one action. The progress key ends in the single ellipsis
        // character.
        put("Päivitetäänkö kanavalista?", "Update the channel list?", "Обновить список каналов?", "Uppdatera kanallistan?", "Senderliste aktualisieren?");
        put("SolleTia järjestää nykyisen kanavalistan uudelleen. Voit vaihtaa asetusta myöhemmin.", "SolleTia will reorganize the current channel list. You can change this setting later.", "SolleTia упорядочит текущий список каналов. Настройку можно изменить позже.", "SolleTia ordnar om den aktuella kanallistan. Du kan ändra inställningen senare.", "SolleTia sortiert die aktuelle Senderliste neu. Die Einstellung kann später geändert werden.");
        put("Päivitetään kanavalistaa…", "Updating the channel list…", "Обновляем список каналов…", "Uppdaterar kanallistan…", "Senderliste wird aktualisiert…");
        put("Kanavalistan päivitys keskeytyi. Kokeile uudelleen.", "Channel list update interrupted. Try again.", "Обновление списка каналов прервано. Попробуйте ещё раз.", "Uppdateringen av kanallistan avbröts. Försök igen.", "Die Aktualisierung der Senderliste wurde unterbrochen. Versuche es erneut.");
        put("Kanavalista päivitetty.", "Channel list updated.", "Список каналов обновлён.", "Kanallistan uppdaterades.", "Senderliste aktualisiert.");
        put("Yhdistä ohjelmaoppaaseen", "Link to the programme guide", "Привязать к телегиду", "Koppla till programguiden", "Mit dem Programmführer verknüpfen");
        // Format names such as XMLTV stay unchanged across languages. Only the surrounding words
        // are translated.
        put("Lataa ensin XMLTV-ohjelmaopas.", "Load the XMLTV guide first.", "Сначала загрузите телегид XMLTV.", "Ladda XMLTV-guiden först.", "Zuerst den XMLTV-Programmführer laden.");
        put("Ohjelmaoppaan kanavan nimi", "Guide channel name", "Название канала в телегиде", "Kanalnamn i programguiden", "Sendername im Programmführer");
        put("Ohjelmaoppaasta ei löytynyt kanavia tällä haulla.", "No guide channels matched this search.", "В телегиде не найдено подходящих каналов.", "Inga kanaler i guiden matchade sökningen.", "Keine passenden Sender im Programmführer gefunden.");
        put("Hae uudelleen", "Search again", "Искать снова", "Sök igen", "Erneut suchen");
        put("Ohjelmaoppaan kanava tallennettu.", "Guide channel saved.", "Канал телегида сохранён.", "Kanalen i programguiden sparades.", "Sender im Programmführer gespeichert.");
        put("Xtream-tuonti", "Xtream import", "Импорт Xtream", "Xtream-import", "Xtream-Import");
        put("Elokuvat ja sarjat tuetusta Xtream-lähteestä", "Movies and series from supported Xtream sources", "Фильмы и сериалы из совместимого источника Xtream", "Filmer och serier från kompatibla Xtream-källor", "Filme und Serien aus kompatiblen Xtream-Quellen");
        // Abbreviations like EPG appear untranslated in several values, while other entries
        // translate the same idea in words. Which form a caller gets depends only on which Finnish
        // key it passes.
        put("EPG-ohjelmaopas", "EPG programme guide", "Телегид EPG", "EPG-programguide", "EPG-Programmführer");
        put("Kanavaryhmien piilotus", "Hide channel groups", "Скрытие групп каналов", "Dölj kanalgrupper", "Sendergruppen ausblenden");
        put("Teemat ja värit", "Themes and colours", "Темы и цвета", "Teman och färger", "Designs und Farben");
        put("PC-striimaus Sunshinella", "PC streaming via Sunshine", "Трансляция с ПК через Sunshine", "Datorströmning via Sunshine", "PC-Streaming über Sunshine");
        put("Aloitusnäkymä", "Startup screen", "Начальный экран", "Startvy", "Startansicht");
        put("Näkyvät osiot", "Visible sections", "Видимые разделы", "Synliga avsnitt", "Sichtbare Bereiche");
        // Short labels of a word or two are still exact-match keys. Case matters, so a caller
        // passing the text in different capitalisation misses the entry.
        put("Premium-lukittu", "Locked by Premium", "Требуется Premium", "Låst med Premium", "Premium erforderlich");
        put("Tyyli", "Style", "Стиль", "Stil", "Stil");
        put("Käynnistysviive", "Start delay", "Задержка запуска", "Startfördröjning", "Startverzögerung");
        put("Neon ja sää", "Neon and weather", "Неон и погода", "Neon och väder", "Neon und Wetter");
        put("Hillitty kello", "Dim clock", "Приглушённые часы", "Dämpad klocka", "Gedimmte Uhr");
        put("Tähtitaivas", "Starry sky", "Звёздное небо", "Stjärnhimmel", "Sternenhimmel");
        put("Pimeä näyttö", "Black screen", "Тёмный экран", "Svart skärm", "Schwarzer Bildschirm");
        put("Näytönsäästäjä", "Screensaver", "Заставка", "Skärmsläckare", "Bildschirmschoner");
        put("Kuvasäädöt", "Picture settings", "Настройки изображения", "Bildinställningar", "Bildeinstellungen");
        // Swedish gives the same value for this key and for the display-mode key further down. The
        // table therefore cannot be read backwards, because a translated string does not always
        // identify one Finnish key.
        put("Kuvatila", "Picture mode", "Режим изображения", "Bildläge", "Bildmodus");
        put("Kirkkaus", "Brightness", "Яркость", "Ljusstyrka", "Helligkeit");
        put("Kontrasti", "Contrast", "Контраст", "Kontrast", "Kontrast");
        put("Neutraali", "Neutral", "Нейтральный", "Neutral", "Neutral");
        put("Uutiset", "News", "Новости", "Nyheter", "Nachrichten");
        put("Peli", "Game", "Игра", "Spel", "Spiel");
        put("Elokuva", "Cinema", "Кино", "Bio", "Kino");
        put("Hue-värisävy", "Hue tint", "Цветовой тон", "Färgton", "Farbton");
        // Status sentences about device behaviour are keyed like any other text. The table only
        // maps words and has no link to whether the described event happened.
        put("Kuvasäädöt ohitettiin tällä laitteella.", "Picture effects were bypassed on this device.", "Эффекты изображения отключены на этом устройстве.", "Bildeffekterna hoppades över på den här enheten.", "Bildeffekte wurden auf diesem Gerät umgangen.");
        // Labels that start with a colon-separated prefix keep that prefix inside the key. There
        // is no separate lookup for the part after the colon.
        put("EPG: nyt ja seuraavaksi", "Guide: now and next", "Телегид: сейчас и далее", "TV-guide: nu och härnäst", "Programmführer: jetzt und danach");
        put("Kirjaudu sisään", "Sign in", "Войти", "Logga in", "Anmelden");
        put("Luo tili", "Create account", "Создать аккаунт", "Skapa konto", "Konto erstellen");
        put("Katso vieraana", "Watch as guest", "Смотреть как гость", "Titta som gäst", "Als Gast ansehen");
        put("SolleTia-tili", "SolleTia account", "Аккаунт SolleTia", "SolleTia-konto", "SolleTia-Konto");
        put("Kirjaudu ulos", "Sign out", "Выйти", "Logga ut", "Abmelden");
        put("Tarkistetaan SolleTia-tiliä…", "Checking SolleTia account…", "Проверяем аккаунт SolleTia…", "Kontrollerar SolleTia-kontot…", "SolleTia-Konto wird geprüft…");
        put("Tilin Premium on käytössä toisella laitteella.", "The account’s Premium is assigned to another device.", "Premium этого аккаунта закреплён за другим устройством.", "Kontots Premium är kopplat till en annan enhet.", "Premium ist auf diesem Konto einem anderen Gerät zugeordnet.");
        // Account service messages from here on are ordinary table entries. translate has no
        // special handling for any of them.
        put("SolleTia:n tilipalvelua ei ole vielä määritetty.", "The SolleTia account service has not been configured.", "Сервис аккаунтов SolleTia ещё не настроен.", "Kontotjänsten för SolleTia har inte konfigurerats än.", "Der SolleTia-Kontodienst ist noch nicht eingerichtet.");
        put("Luodaan QR-koodi…", "Creating QR code…", "Создаём QR-код…", "Skapar QR-kod…", "QR-Code wird erstellt…");
        put("Avaa selaimessa", "Open in browser", "Открыть в браузере", "Öppna i webbläsaren", "Im Browser öffnen");
        put("Skannaa QR-koodi puhelimella ja hyväksy kirjautuminen.", "Scan the QR code with your phone and approve the sign-in.", "Отсканируйте QR-код телефоном и подтвердите вход.", "Skanna QR-koden med mobilen och godkänn inloggningen.", "Scanne den QR-Code mit dem Handy und bestätige die Anmeldung.");
        put("TV:n tunniste", "TV identifier", "Код телевизора", "TV-kod", "TV-Kennung");
        put("Selainta ei löytynyt.", "No browser found.", "Браузер не найден.", "Ingen webbläsare hittades.", "Kein Browser gefunden.");
        // This attempt-limit message and the PIN one further down are different keys with
        // different wording. A caller must pass the one it means, because similar keys are never
        // merged.
        put("Liian monta yritystä. Kokeile hetken päästä.", "Too many attempts. Try again shortly.", "Слишком много попыток. Повторите чуть позже.", "För många försök. Försök igen om en stund.", "Zu viele Versuche. Versuche es gleich erneut.");
        put("Yhteys SolleTia:n tilipalveluun ei onnistunut.", "Could not reach the SolleTia account service.", "Не удалось подключиться к сервису аккаунтов SolleTia.", "Det gick inte att nå SolleTia:s kontotjänst.", "Der SolleTia-Kontodienst ist nicht erreichbar.");
        // The expiry sentence includes the instruction to reopen, so both sentences are translated
        // together as one entry.
        put("QR-koodi vanheni. Sulje ikkuna ja avaa uusi koodi.", "The QR code expired. Close this window and open a new code.", "Срок действия QR-кода истёк. Закройте окно и получите новый код.", "QR-koden har gått ut. Stäng fönstret och öppna en ny kod.", "Der QR-Code ist abgelaufen. Schließe das Fenster und öffne einen neuen Code.");
        put("SolleTia-tili yhdistetty.", "SolleTia account linked.", "Аккаунт SolleTia подключён.", "SolleTia-kontot är kopplat.", "SolleTia-Konto verbunden.");
        put("Kirjaudu SolleTia-tilille uudelleen.", "Sign in to your SolleTia account again.", "Войдите в аккаунт SolleTia повторно.", "Logga in på SolleTia-kontot igen.", "Melde dich erneut bei deinem SolleTia-Konto an.");
        put("Neonhehku", "Neon glow", "Неоновое свечение", "Neonglöd", "Neonlicht");
        put("Vasemmalla", "On the left", "Слева", "Till vänster", "Links");
        put("Oikealla", "On the right", "Справа", "Till höger", "Rechts");
        // The On label and the Off label further down are independent entries. Neither is derived
        // from the other.
        put("Päällä", "On", "Вкл.", "På", "An");
        put("Avataan lähetystä…", "Opening stream…", "Открываем трансляцию…", "Öppnar sändningen…", "Stream wird geöffnet…");
        put("Toisto epäonnistui", "Playback failed", "Ошибка воспроизведения", "Uppspelningen misslyckades", "Wiedergabe fehlgeschlagen");
        // The colon prefix here is part of the key. The Swedish and Russian values use their own
        // guide wording before the colon.
        put("EPG: kanavat eivät täsmää", "Guide: no matching channels", "Телегид: каналы не совпадают", "TV-guide: inga matchande kanaler", "Programmführer: keine passenden Sender");
        put("Viimeksi katsotut", "Recently watched", "Недавние каналы", "Senast sedda", "Zuletzt angesehen");
        put("Ei viimeksi katsottuja kanavia.", "No recently watched channels.", "Нет недавно просмотренных каналов.", "Inga nyligen sedda kanaler.", "Keine kürzlich angesehenen Sender.");
        put("EPG:n aikakorjaus", "Guide time offset", "Сдвиг времени телегида", "Tidsförskjutning för TV-guide", "Zeitversatz im Programmführer");
        // This key shares its Swedish value with the picture-mode key above. Two different Finnish
        // labels can appear identical to a Swedish user.
        put("Kuvan sovitus", "Display mode", "Режим отображения", "Bildläge", "Anzeigemodus");
        put("Sovita ruutuun", "Fit to screen", "Вписать в экран", "Anpassa till skärmen", "An Bildschirm anpassen");
        put("Venytä", "Stretch", "Растянуть", "Sträck ut", "Strecken");
        put("Rajaa täyteen ruutuun", "Fill and crop", "Заполнить с обрезкой", "Fyll och beskär", "Füllen und zuschneiden");
        put("Jatka katselua", "Continue watching", "Продолжить просмотр", "Fortsätt titta", "Weiterschauen");
        put("Ei keskeneräisiä videoita.", "No unfinished videos.", "Нет незавершённых видео.", "Inga påbörjade videor.", "Keine begonnenen Videos.");
        put("Lisenssit", "Licences", "Лицензии", "Licenser", "Lizenzen");
        put("Toistopuskuri", "Playback buffer", "Буфер воспроизведения", "Uppspelningsbuffert", "Wiedergabepuffer");
        // The sentence describes when a setting takes effect. The table only translates the
        // wording and plays no part in applying the setting.
        put("Puskuri muuttuu, kun avaat soittimen uudelleen.", "The buffer changes the next time you open the player.", "Буфер изменится при следующем открытии плеера.", "Bufferten ändras nästa gång spelaren öppnas.", "Der Puffer ändert sich beim nächsten Öffnen des Players.");
        put("Pudonneet ruudut", "Dropped frames", "Пропущенные кадры", "Tappade bildrutor", "Ausgelassene Bilder");
        put("Myöhemmin", "Later", "Позже", "Senare", "Später");
        put("Koko ruutu", "Fullscreen", "Полный экран", "Helskärm", "Vollbild");
        put("Sulje video", "Close video", "Закрыть видео", "Stäng videon", "Video schließen");
        put("Puskuri", "Buffer", "Буфер", "Buffert", "Puffer");
        put("Bitratekatto", "Bitrate limit", "Ограничение битрейта", "Bithastighetsgräns", "Bitratenlimit");
        put("Tuo kotiverkosta", "Import from home network", "Импорт из домашней сети", "Importera från hemnätverket", "Aus Heimnetz importieren");
        put("Verkkojaon osoite (PC/Jaettu)", "Network share (PC/Shared)", "Сетевой путь (ПК/Папка)", "Nätverksresurs (Dator/Delad)", "Netzwerkfreigabe (PC/Freigabe)");
        put("Anna tietokoneen ja jaetun kansion osoite.", "Enter the computer and share address.", "Укажите адрес компьютера и общей папки.", "Ange datorns och mappens adress.", "Gib die Adresse des Computers und der Freigabe ein.");
        put("Virheellinen verkkojaon polku.", "Invalid share path.", "Недопустимый сетевой путь.", "Ogiltig sökväg.", "Ungültiger Freigabepfad.");
        put("Avataan verkkokansiota…", "Opening network folder…", "Открываем сетевую папку…", "Öppnar nätverksmappen…", "Netzwerkordner wird geöffnet…");
        put("Kansiossa ei ole M3U-tiedostoja.", "No M3U files in this folder.", "В папке нет файлов M3U.", "Inga M3U-filer i mappen.", "Keine M3U-Dateien in diesem Ordner.");
        // Keys this long must be copied exactly, including the hyphenated word. One changed
        // character in either the key or the caller's text sends the lookup to the fallback path.
        put("Verkkojakoa ei voitu avata. Tarkista osoite, tunnukset ja kansio-oikeudet.", "Could not open the share. Check the address, credentials and folder permissions.", "Не удалось открыть сетевую папку. Проверьте адрес, данные входа и права доступа.", "Kontrollera adressen, inloggningen och mappens behörigheter.", "Prüfe Adresse, Zugangsdaten und Ordnerberechtigungen.");
        put("Soittolistaa ei voitu tuoda.", "Could not import the playlist.", "Не удалось импортировать плейлист.", "Det gick inte att importera spellistan.", "Die Wiedergabeliste konnte nicht importiert werden.");
        // Disclaimer sentences are translated as a single block. Rewording the Finnish text means
        // rewriting all four translations so they keep the same meaning.
        put("SolleTia on soitin omille soittolistoillesi. SolleTia ei tarjoa, myy eikä jaa kanavia, soittolistoja tai sisältötilauksia.", "SolleTia plays your own playlists. SolleTia does not provide, sell or distribute channels, playlists or content subscriptions.", "SolleTia воспроизводит ваши плейлисты. SolleTia не предоставляет, не продаёт и не распространяет каналы, плейлисты или подписки на контент.", "SolleTia spelar upp dina egna spellistor. SolleTia tillhandahåller, säljer eller distribuerar inga kanaler, spellistor eller innehållsabonnemang.", "SolleTia spielt deine eigenen Wiedergabelisten ab. SolleTia bietet, verkauft oder verbreitet keine Sender, Wiedergabelisten oder Inhaltsabos.");
        put("Oletusääniraita", "Preferred audio", "Предпочитаемый язык звука", "Förvalt ljudspråk", "Bevorzugte Audiosprache");
        put("Oletustekstitys", "Preferred subtitles", "Предпочитаемые субтитры", "Förvalda undertexter", "Bevorzugte Untertitel");
        put("Lähetyksen oletus", "Broadcast default", "Как в трансляции", "Sändningens standard", "Senderstandard");
        // Visual theme names are translated like other labels. The key, not the displayed name, is
        // what a caller must pass.
        put("Palikkamaailma", "Block World", "Мир блоков", "Blockvärld", "Blockwelt");
        put("8-bittinen", "8-bit", "8-бит", "8-bitars", "8-Bit");
        // Quality fallback messages end in the single ellipsis character, which must match the
        // caller's text.
        put("Kokeillaan kevyempää kuvanlaatua…", "Trying a lighter quality setting…", "Пробуем более лёгкий режим…", "Provar en lättare bildkvalitet…", "Eine niedrigere Bildqualität wird versucht…");
        put("Valolasi", "Glass", "Стекло", "Glas", "Glas");
        put("Kanavat ja ohjelmaopas", "Channels and programme guide", "Каналы и телегид", "Kanaler och programguide", "Sender und Programmführer");
        put("Päävalikko", "Main menu", "Главное меню", "Huvudmeny", "Hauptmenü");
        put("Ulkoasu", "Appearance", "Внешний вид", "Utseende", "Darstellung");
        put("Yleiset", "General", "Общие", "Allmänt", "Allgemein");
        // This sentence names two quality modes that also have their own keys a few lines below.
        // Renaming a mode means updating both this sentence and the separate label so they stay
        // consistent.
        put("Sulava ei käynnistynyt. Kokeillaan Tarkkaa…", "Smooth did not start. Trying Sharp…", "Плавный режим не запустился. Пробуем чёткий…", "Flytande startade inte. Provar Skarp…", "Flüssig konnte nicht starten. Scharf wird versucht…");
        // English gives Light both here and for the Vaalea theme key further down. This is another
        // case where different keys share a translated value.
        put("Kevyt", "Light", "Экономный", "Lätt", "Sparsam");
        put("Tarkka", "Sharp", "Чёткий", "Skarp", "Scharf");
        put("Sulava", "Smooth", "Плавный", "Flytande", "Flüssig");
        put("Äänitesti", "Audio test", "Проверка звука", "Ljudtest", "Audiotest");
        put("Odotetaan ensimmäistä kuvaa…", "Waiting for the first frame…", "Ожидание первого кадра…", "Väntar på första bilden…", "Warte auf das erste Bild…");
        put("Ensimmäinen kuva vastaanotettu.", "First frame received.", "Первый кадр получен.", "Första bilden mottagen.", "Erstes Bild empfangen.");
        put("Kuvan vastaanotto epäonnistui.", "Video preview failed.", "Ошибка получения изображения.", "Förhandsvisning misslyckades.", "Bildvorschau fehlgeschlagen.");
        put("Sunshinen käynnistystesti", "Sunshine launch test", "Проверка запуска Sunshine", "Sunshine-starttest", "Sunshine-Starttest");
        put("Testataan Sunshine-istuntoa…", "Testing Sunshine session…", "Проверка сеанса Sunshine…", "Testar Sunshine-session…", "Sunshine-Sitzung wird getestet…");
        put("Sunshine-istunto ja RTSP-yhteys toimivat.", "Sunshine session and RTSP connection passed.", "Сеанс Sunshine и соединение RTSP работают.", "Sunshine-sessionen och RTSP-anslutningen fungerar.", "Sunshine-Sitzung und RTSP-Verbindung funktionieren.");
        put("Sunshine-istunnon testi epäonnistui.", "Sunshine session test failed.", "Ошибка проверки сеанса Sunshine.", "Sunshine-sessionstestet misslyckades.", "Sunshine-Sitzungstest fehlgeschlagen.");
        put("Etsitään tietokoneita…", "Searching for computers…", "Поиск компьютеров…", "Söker efter datorer…", "Computer werden gesucht…");
        put("Tallennettu tietokone", "Saved computer", "Сохранённый компьютер", "Sparad dator", "Gespeicherter Computer");
        put("Syötä IP-osoite", "Enter IP address", "Ввести IP-адрес", "Ange IP-adress", "IP-Adresse eingeben");
        put("Tietokoneita ei löytynyt.", "No computers found.", "Компьютеры не найдены.", "Hittade inga datorer.", "Keine Computer gefunden.");
        put("Valitse tietokone", "Select a computer", "Выберите компьютер", "Välj en dator", "Computer auswählen");
        put("Haetaan Sunshinen sovelluksia…", "Loading Sunshine apps…", "Загрузка приложений Sunshine…", "Hämtar Sunshine-appar…", "Sunshine-Apps werden geladen…");
        put("Sunshinen sovelluslistaa ei saatu.", "Could not load the Sunshine app list.", "Не удалось загрузить список приложений Sunshine.", "Kunde inte hämta Sunshine-apparna.", "Sunshine-App-Liste konnte nicht geladen werden.");
        put("Sunshine ei ilmoittanut sovelluksia.", "Sunshine returned no apps.", "Sunshine не вернул приложения.", "Sunshine returnerade inga appar.", "Sunshine hat keine Apps zurückgegeben.");
        put("Sunshinen sovellukset", "Sunshine apps", "Приложения Sunshine", "Sunshine-appar", "Sunshine-Apps");
        // This sentence also appears word for word at the end of the pairing-success key below.
        // The two are separate entries, so a wording change has to be made in both.
        put("Toisto on vielä kehitteillä.", "Playback is still in development.", "Воспроизведение ещё в разработке.", "Uppspelning är under utveckling.", "Wiedergabe ist noch in Entwicklung.");
        put("PC-striimaus", "PC streaming", "Трансляция с ПК", "Datorströmning", "PC-Streaming");
        put("Tietokoneen IP-osoite", "Computer IP address", "IP-адрес компьютера", "Datorns IP-adress", "IP-Adresse des Computers");
        put("Parita", "Pair", "Сопряжение", "Parkoppla", "Koppeln");
        put("Tarkista tietokoneen IP-osoite.", "Check the computer IP address.", "Проверьте IP-адрес компьютера.", "Kontrollera datorns IP-adress.", "IP-Adresse des Computers prüfen.");
        put("Syötä PIN Sunshinen hallintasivulla PC:llä.", "Enter the PIN on the Sunshine settings page on your PC.", "Введите PIN на странице настроек Sunshine на компьютере.", "Ange PIN-koden på Sunshines inställningssida på datorn.", "Gib die PIN auf der Sunshine-Einstellungsseite am PC ein.");
        put("Sunshine-paritus on käynnissä.", "Sunshine pairing is in progress.", "Выполняется сопряжение с Sunshine.", "Parkoppling med Sunshine pågår.", "Sunshine-Kopplung läuft.");
        put("Sunshine-paritus epäonnistui.", "Sunshine pairing failed.", "Не удалось выполнить сопряжение с Sunshine.", "Parkopplingen med Sunshine misslyckades.", "Sunshine-Kopplung fehlgeschlagen.");
        // Contains the sentence of the in-development key above as its second half. Each entry is
        // looked up whole, so neither reuses the other.
        put("Sunshine-paritus onnistui. Toisto on vielä kehitteillä.", "Sunshine pairing succeeded. Playback is in development.", "Сопряжение с Sunshine завершено. Воспроизведение в разработке.", "Parkopplingen med Sunshine lyckades. Uppspelning är under utveckling.", "Sunshine-Kopplung erfolgreich. Wiedergabe ist in Entwicklung.");
        // Colour theme names from here on are plain one-word keys, each with its own four values.
        put("Grafiitti", "Graphite", "Графит", "Grafit", "Graphit");
        put("Hiekka", "Sand", "Песок", "Sand", "Sand");
        put("Metsä", "Forest", "Лес", "Skog", "Wald");
        put("Testikanava", "Test channel", "Тестовый канал", "Testkanal", "Testkanal");
        put("Lapsilukko", "Parental lock", "Родительский контроль", "Föräldralås", "Kindersicherung");
        put("Sää ja kello", "Weather and clock", "Погода и часы", "Väder och klocka", "Wetter und Uhrzeit");
        put("Paikkakunta Suomessa", "Town in Finland", "Город в Финляндии", "Ort i Finland", "Ort in Finnland");
        put("Näytä sää", "Show weather", "Показывать погоду", "Visa väder", "Wetter anzeigen");
        // The licence name is identical in every value. Only the attribution wording around it
        // differs by language.
        put("Säätiedot: Ilmatieteen laitos, CC BY 4.0", "Weather: Finnish Meteorological Institute, CC BY 4.0", "Погода: Финский метеорологический институт, CC BY 4.0", "Väder: Meteorologiska institutet, CC BY 4.0", "Wetter: Finnisches Meteorologisches Institut, CC BY 4.0");
        put("Poista kanavan lukitus", "Remove channel lock", "Снять блокировку канала", "Lås upp kanalen", "Kanalsperre entfernen");
        put("Lukitse kanava", "Lock channel", "Заблокировать канал", "Lås kanalen", "Kanal sperren");
        put("Kanava lukittu.", "Channel locked.", "Канал заблокирован.", "Kanalen låst.", "Kanal gesperrt.");
        put("Kanavan lukitus poistettiin.", "Channel lock removed.", "Блокировка канала снята.", "Kanalen upplåst.", "Kanalsperre entfernt.");
        put("PIN-koodi tallennettu.", "PIN saved.", "PIN-код сохранён.", "PIN-koden sparad.", "PIN gespeichert.");
        put("Uusi PIN-koodi", "New PIN", "Новый PIN-код", "Ny PIN-kod", "Neue PIN");
        put("Vahvista PIN-koodi", "Confirm PIN", "Подтвердите PIN-код", "Bekräfta PIN-kod", "PIN bestätigen");
        // The digit range appears only as message text here. The table enforces nothing about PIN
        // length.
        put("Käytä 4–8 numeroa.", "Use 4–8 digits.", "Введите 4–8 цифр.", "Använd 4–8 siffror.", "Verwende 4–8 Ziffern.");
        put("PIN-koodit eivät täsmää.", "PINs do not match.", "PIN-коды не совпадают.", "PIN-koderna matchar inte.", "Die PINs stimmen nicht überein.");
        put("PIN-koodia ei voitu tallentaa.", "Could not save PIN.", "Не удалось сохранить PIN-код.", "PIN-koden kunde inte sparas.", "PIN konnte nicht gespeichert werden.");
        put("PIN-koodi", "PIN", "PIN-код", "PIN-kod", "PIN");
        put("Väärä PIN-koodi.", "Incorrect PIN.", "Неверный PIN-код.", "Fel PIN-kod.", "Falsche PIN.");
        // The thirty-second wait is written into the text of every language. Changing the duration
        // elsewhere would leave this message stating the old figure until all five strings are
        // edited.
        put("Liian monta yritystä. Kokeile 30 sekunnin kuluttua.", "Too many attempts. Try again in 30 seconds.", "Слишком много попыток. Повторите через 30 секунд.", "För många försök. Försök igen om 30 sekunder.", "Zu viele Versuche. Versuche es in 30 Sekunden erneut.");
        put("Hae ohjelman nimellä", "Search programme titles", "Поиск по названию передачи", "Sök programtitel", "Nach Sendungstitel suchen");
        put("Ohjelman nimi", "Programme title", "Название передачи", "Programtitel", "Sendungstitel");
        put("Ohjelmia ei löytynyt.", "No programmes found.", "Передачи не найдены.", "Inga program hittades.", "Keine Sendungen gefunden.");
        // This prompt, the shorter one after it and the two test-channel variants below are four
        // distinct keys. Whichever exact Finnish string a caller uses decides which translation
        // comes back.
        put("Lisää Xtream-tunnukset tai M3U-soittolista.", "Add Xtream credentials or an M3U playlist.", "Добавьте учётные данные Xtream или плейлист M3U.", "Lägg till Xtream-uppgifter eller en M3U-spellista.", "Füge Xtream-Zugangsdaten oder eine M3U-Wiedergabeliste hinzu.");
        put("Lisää M3U-soittolista.", "Add an M3U playlist.", "Добавьте плейлист M3U.", "Lägg till en M3U-spellista.", "Füge eine M3U-Wiedergabeliste hinzu.");
        put("Tekstin väri vaihdettiin luettavaksi.", "Text colour adjusted for readability.", "Цвет текста изменён для читаемости.", "Textfärgen anpassades för läsbarhet.", "Die Textfarbe wurde für bessere Lesbarkeit angepasst.");
        put("Päivitysloki", "Changelog", "История обновлений", "Ändringslogg", "Änderungsprotokoll");
        put("Pikselilaakso", "Pixel Valley", "Пиксельная долина", "Pixeldalen", "Pixeltal");
        put("Iltahämärä", "Twilight", "Сумерки", "Skymning", "Abenddämmerung");
        put("Poista", "Remove", "Удалить", "Ta bort", "Entfernen");
        put("Muokkaa lähdettä", "Edit source", "Изменить источник", "Redigera källa", "Quelle bearbeiten");
        put("Soittolistat", "Playlists", "Плейлисты", "Spellistor", "Wiedergabelisten");
        put("Lisää soittolista", "Add playlist", "Добавить плейлист", "Lägg till spellista", "Wiedergabeliste hinzufügen");
        put("Hallitse soittolistoja", "Manage playlists", "Управление плейлистами", "Hantera spellistor", "Wiedergabelisten verwalten");
        put("Soittolistan nimi", "Playlist name", "Название плейлиста", "Spellistans namn", "Name der Wiedergabeliste");
        put("Anna soittolistalle nimi.", "Enter a playlist name.", "Введите название плейлиста.", "Ange ett namn för spellistan.", "Gib einen Namen für die Wiedergabeliste ein.");
        put("Nimeä uudelleen", "Rename", "Переименовать", "Byt namn", "Umbenennen");
        put("Poista soittolista", "Remove playlist", "Удалить плейлист", "Ta bort spellista", "Wiedergabeliste entfernen");
        put("M3U-tiedosto", "M3U file", "Файл M3U", "M3U-fil", "M3U-Datei");
        // The intro labels form a group of three independent keys. None depends on another being
        // present.
        put("Käynnistysintro", "Startup intro", "Заставка при запуске", "Startintro", "Startintro");
        put("Näytä käynnistysintro", "Show startup intro", "Показывать заставку при запуске", "Visa startintro", "Startintro anzeigen");
        put("Toista intron ääni", "Play intro sound", "Воспроизводить звук заставки", "Spela upp introljud", "Introton abspielen");
        put("Kokeile toista lähetysmuotoa", "Try another stream format", "Попробовать другой формат потока", "Prova ett annat strömformat", "Anderes Streamformat versuchen");
        put("Tästä lähetyksestä ei löytynyt valittavia tekstitysraitoja.", "No selectable subtitle tracks were found in this stream.", "В этом потоке нет доступных дорожек субтитров.", "Inga valbara undertextspår hittades i strömmen.", "In diesem Stream wurden keine auswählbaren Untertitelspuren gefunden.");
        // This price line and the one without the device count further down differ only in their
        // ending. Each is matched exactly, so both keys must exist for both texts to be
        // translated.
        put("20 € kertamaksu · Pysyvä käyttöoikeus · 1 laite", "€20 one-time payment · Lifetime access · 1 device", "20 € однократно · Бессрочный доступ · 1 устройство", "20 € engångsbetalning · Livstidsåtkomst · 1 enhet", "20 € einmalig · Unbefristeter Zugriff · 1 Gerät");
        // The contact detail in the key is repeated verbatim in every translation. Changing it
        // means editing all five strings.
        put("Osta Premium ottamalla yhteyttä osoitteeseen premium@player.example. Lähetä alla näkyvä laitetunnus.", "To buy Premium, email premium@player.example and include the device ID shown below.", "Чтобы купить Premium, напишите на premium@player.example и укажите ID устройства ниже.", "För att köpa Premium, mejla premium@player.example och ange enhets-ID:t nedan.", "Schicke für den Kauf von Premium eine E-Mail an premium@player.example und gib die unten angezeigte Geräte-ID an.");
        put("Tervetuloa SolleTia:hen", "Welcome to SolleTia", "Добро пожаловать в SolleTia", "Välkommen till SolleTia", "Willkommen bei SolleTia");
        put("SolleTia on itsenäinen soitin omille soittolistoillesi. Sovellus ei tarjoa TV-kanavia, lähetyksiä tai IPTV-tilauksia. Tavoitteena on tarjota mahdollisimman sujuva katselukokemus.", "SolleTia is a standalone player for your playlists. The app does not provide television channels, streams or IPTV subscriptions. It is built for a smooth viewing experience.", "SolleTia — самостоятельный проигрыватель для ваших плейлистов. Приложение не предоставляет телеканалы, трансляции или подписки IPTV. Оно создано для удобного просмотра.", "SolleTia är en fristående spelare för dina egna spellistor. Appen tillhandahåller inga tv-kanaler, sändningar eller IPTV-abonnemang. Den är byggd för en smidig tittarupplevelse.", "SolleTia ist ein eigenständiger Player für deine Playlists. Die App stellt keine TV-Sender, Streams oder IPTV-Abonnements bereit. Sie ist für ein flüssiges Fernseherlebnis ausgelegt.");
        put("Älä näytä uudelleen", "Don't show again", "Больше не показывать", "Visa inte igen", "Nicht mehr anzeigen");
        put("Avaa SolleTia Premium", "Unlock SolleTia Premium", "Открыть SolleTia Premium", "Lås upp SolleTia Premium", "SolleTia Premium freischalten");
        // Differs from the price line above only by the missing device-count suffix. Both are kept
        // so that each form has its own translations.
        put("20 € kertamaksu · Pysyvä käyttöoikeus", "€20 one-time payment · Lifetime access", "20 € однократно · Бессрочный доступ", "20 € engångsbetalning · Livstidsåtkomst", "20 € einmalig · Unbefristeter Zugriff");
        put("Laitetunnus", "Device ID", "Код устройства", "Enhets-ID", "Gerätecode");
        put("Syötä aktivointikoodi", "Enter activation code", "Ввести код активации", "Ange aktiveringskod", "Aktivierungscode eingeben");
        put("Aktivointikoodi", "Activation code", "Код активации", "Aktiveringskod", "Aktivierungscode");
        put("Aktivoi", "Activate", "Активировать", "Aktivera", "Aktivieren");
        put("Koodi on virheellinen, vanhentunut tai tarkoitettu toiselle laitteelle.", "The code is invalid, expired or assigned to another device.", "Код недействителен, просрочен или предназначен для другого устройства.", "Koden är ogiltig, har löpt ut eller gäller en annan enhet.", "Der Code ist ungültig, abgelaufen oder für ein anderes Gerät bestimmt.");
        put("Nykyinen käyttöoikeus on voimassa pidempään.", "Your current licence lasts longer.", "Ваш текущий доступ действует дольше.", "Din nuvarande licens gäller längre.", "Deine aktuelle Lizenz ist länger gültig.");
        put("SolleTia Premium on aktivoitu.", "SolleTia Premium has been activated.", "SolleTia Premium активирован.", "SolleTia Premium har aktiverats.", "SolleTia Premium wurde aktiviert.");
        put("SolleTia Premiumin käyttöoikeus päättyi.", "SolleTia Premium access has expired.", "Доступ к SolleTia Premium истёк.", "Åtkomsten till SolleTia Premium har löpt ut.", "Der Zugriff auf SolleTia Premium ist abgelaufen.");
        // Similar to the playlist prompts above but with a second clause. A caller passing this
        // text gets exactly this entry, not the shorter one.
        put("Lisää M3U-soittolista tai avaa testikanava.", "Add an M3U playlist or open the test channel.", "Добавьте плейлист M3U или откройте тестовый канал.", "Lägg till en M3U-spellista eller öppna testkanalen.", "Füge eine M3U-Liste hinzu oder öffne den Testsender.");
        put("Premium ei pääty koskaan.", "Premium never expires.", "Срок действия Premium не ограничен.", "Premium upphör aldrig.", "Premium läuft nie ab.");
        // A lowercase fragment meant to sit inside other text. Each value keeps lowercase to
        // match, and no capitalisation is applied by translate.
        put("jäljellä", "remaining", "осталось", "kvar", "verbleibend");
        // The trailing space belongs to the key. translate looks up exactly this string when it
        // handles texts like Kanava 12. Without the space the lookup would miss, and the Finnish
        // prefix would stay in the output.
        put("Kanava ", "Channel ", "Канал ", "Kanal ", "Sender ");
        put("HLS-lähetys", "HLS stream", "Поток HLS", "HLS-ström", "HLS-Stream");
        put("Lähetyksen avaaminen aikakatkaistiin.", "Opening the stream timed out.", "Истекло время открытия потока.", "Tidsgränsen för att öppna strömmen överskreds.", "Zeitüberschreitung beim Öffnen des Streams.");
        put("Edellinen kanava", "Previous channel", "Предыдущий канал", "Föregående kanal", "Vorheriger Sender");
        put("Seuraava kanava", "Next channel", "Следующий канал", "Nästa kanal", "Nächster Sender");
        put("Kaikki kanavat", "All channels", "Все каналы", "Alla kanaler", "Alle Sender");
        // Messages about the sleep timer are separate from the timer label and the duration keys
        // further down.
        put("Uniajastin pysäytti toiston.", "Playback stopped by the sleep timer.", "Таймер сна остановил воспроизведение.", "Insomningstimern stoppade uppspelningen.", "Der Sleep-Timer hat die Wiedergabe beendet.");
        put("Tallennettua kanavalähdettä ei saatu avattua.", "Could not open the saved channel source.", "Не удалось открыть сохранённый источник каналов.", "Kunde inte öppna den sparade kanalkällan.", "Die gespeicherte Senderquelle konnte nicht geöffnet werden.");
        put("Asetukset", "Settings", "Настройки", "Inställningar", "Einstellungen");
        // This key and the next one map to the same four values. Finnish returns each key as
        // written, so only Finnish users see the two texts differ.
        put("Live Kanavat", "Live Channels", "Телеканалы", "TV-kanaler", "Live-TV");
        // With language fi, translate returns this key as it is, so Finnish output shows the
        // English phrase while every other language gets its own translated label.
        put("Live TV", "Live Channels", "Телеканалы", "TV-kanaler", "Live-TV");
        put("Elokuvat", "Movies", "Фильмы", "Filmer", "Filme");
        put("Sarjat", "Series", "Сериалы", "Serier", "Serien");
        put("Haku", "Search", "Поиск", "Sök", "Suchen");
        put("Katso", "Watch", "Смотреть", "Titta", "Ansehen");
        // The empty star and the filled star below are separate keys for the two favourite states.
        // The glyph is part of the key and is kept in every value.
        put("☆ Suosikki", "☆ Favourite", "☆ В избранное", "☆ Lägg till favorit", "☆ Zu Favoriten");
        put("★ Suosikki", "★ Favourite", "★ В избранном", "★ Favorit", "★ Favorit");
        put("Ohjelmat", "Schedule", "Программа", "Programtablå", "Programm");
        put("Järjestä suosikit", "Reorder favourites", "Порядок избранного", "Ordna favoriter", "Favoriten sortieren");
        put("Suosikit", "Favourites", "Избранное", "Favoriter", "Favoriten");
        // Not the same key as Suosikit above: the trailing separator and space are included. The
        // caller's text must carry the separator to get this entry.
        put("Suosikit · ", "Favourites · ", "Избранное · ", "Favoriter · ", "Favoriten · ");
        // The search-active label is a separate key from the Search button label. Neither falls
        // back to the other.
        put("Haku käytössä", "Search active", "Поиск включён", "Sökning aktiv", "Suche aktiv");
        put("Nyt", "Now", "Сейчас", "Nu", "Jetzt");
        put("Seuraavaksi", "Next", "Далее", "Nästa", "Als Nächstes");
        put("Ei ohjelmatietoja", "No programme information", "Нет программы передач", "Ingen programinformation", "Keine Programminformationen");
        put("Ladataan kanavia…", "Loading channels…", "Загрузка каналов…", "Läser in kanaler…", "Sender werden geladen…");
        put("Ei suosikkeja", "No favourites", "Нет избранных", "Inga favoriter", "Keine Favoriten");
        put("Ei livekanavia", "No live channels", "Нет телеканалов", "Inga TV-kanaler", "Keine Live-Sender");
        put("Valitse kanavalähde", "Choose a channel source", "Выберите источник каналов", "Välj en kanalkälla", "Senderquelle auswählen");
        put("Merkitse kanava suosikiksi kanavalistalta.", "Add a channel to favourites from the channel list.", "Добавьте канал в избранное из списка каналов.", "Lägg till en favorit från kanallistan.", "Füge einen Sender aus der Liste zu den Favoriten hinzu.");
        put("Katso palvelun elokuvat ja sarjat ylävalikosta.", "Browse movies and series in the sidebar.", "Фильмы и сериалы доступны в боковом меню.", "Hitta filmer och serier i sidomenyn.", "Filme und Serien findest du in der Seitenleiste.");
        put("Lisää Xtream-tunnukset tai M3U-soittolista. Voit myös avata testikanavan.", "Add Xtream credentials or an M3U playlist. You can also open the test channel.", "Добавьте данные Xtream или плейлист M3U. Можно также открыть тестовый канал.", "Ange Xtream-uppgifter eller en M3U-spellista. Du kan också öppna testkanalen.", "Füge Xtream-Zugangsdaten oder eine M3U-Liste hinzu. Du kannst auch den Testsender öffnen.");
        put("Tälle kanavalle ei löytynyt ohjelmatietoja.", "No schedule was found for this channel.", "Для этого канала нет программы передач.", "Ingen programtablå hittades för kanalen.", "Für diesen Sender wurde kein Programm gefunden.");
        put("Sulje", "Close", "Закрыть", "Stäng", "Schließen");
        put("Siirrä ylös", "Move up", "Переместить вверх", "Flytta upp", "Nach oben");
        put("Siirrä alas", "Move down", "Переместить вниз", "Flytta ner", "Nach unten");
        put("Kanavien tuonti", "Import channels", "Импорт каналов", "Importera kanaler", "Sender importieren");
        put("EPG-asetukset", "EPG settings", "Настройки EPG", "EPG-inställningar", "EPG-Einstellungen");
        put("Näkyvät kanavaryhmät", "Visible channel groups", "Видимые группы каналов", "Synliga kanalgrupper", "Sichtbare Sendergruppen");
        put("Piilotetut kanavaryhmät", "Hidden channel groups", "Скрытые группы каналов", "Dolda kanalgrupper", "Ausgeblendete Sendergruppen");
        put("Teema", "Theme", "Тема", "Tema", "Design");
        put("Fonttikoko", "Font size", "Размер шрифта", "Textstorlek", "Schriftgröße");
        put("Kieli", "Language", "Язык", "Språk", "Sprache");
        put("Xtream-tilaus", "Xtream subscription", "Подписка Xtream", "Xtream-abonnemang", "Xtream-Abonnement");
        put("Tietoa sovelluksesta", "About SolleTia", "О приложении SolleTia", "Om SolleTia", "Über SolleTia");
        put("Piilotettuja kanavaryhmiä ei ole.", "There are no hidden channel groups.", "Скрытых групп каналов нет.", "Det finns inga dolda kanalgrupper.", "Es gibt keine ausgeblendeten Sendergruppen.");
        put("Kanavaryhmiä ei ole.", "There are no channel groups.", "Групп каналов нет.", "Det finns inga kanalgrupper.", "Es gibt keine Sendergruppen.");
        put("Palauta valitut", "Restore selected", "Вернуть выбранные", "Återställ valda", "Auswahl wieder einblenden");
        put("Tallenna", "Save", "Сохранить", "Spara", "Speichern");
        put("Peruuta", "Cancel", "Отмена", "Avbryt", "Abbrechen");
        put("Valitse kaikki", "Select all", "Выбрать все", "Markera alla", "Alle auswählen");
        put("Tyhjennä valinnat", "Clear selection", "Снять выделение", "Avmarkera alla", "Auswahl aufheben");
        put("Pieni", "Small", "Мелкий", "Liten", "Klein");
        put("Normaali", "Normal", "Обычный", "Normal", "Normal");
        put("Suuri", "Large", "Крупный", "Stor", "Groß");
        put("Lisää ensin Xtream-lähde.", "Add an Xtream source first.", "Сначала добавьте источник Xtream.", "Lägg först till en Xtream-källa.", "Füge zuerst eine Xtream-Quelle hinzu.");
        // The subscription expiry keys from here to the days-remaining label give four separate
        // messages. The table holds no date logic.
        put("Palvelu ei ilmoita päättymispäivää", "The provider does not report an expiry date", "Провайдер не сообщает дату окончания подписки", "Leverantören anger inget slutdatum", "Der Anbieter meldet kein Ablaufdatum");
        put("Päättymispäivä", "Expiry date", "Дата окончания", "Slutdatum", "Ablaufdatum");
        put("Tilaus on päättynyt", "Subscription expired", "Срок подписки истёк", "Abonnemanget har löpt ut", "Das Abonnement ist abgelaufen");
        put("Päiviä jäljellä", "Days remaining", "Дней осталось", "Dagar kvar", "Verbleibende Tage");
        put("Kanavan nimi", "Channel name", "Название канала", "Kanalnamn", "Sendername");
        put("Hae kanavia", "Search channels", "Поиск каналов", "Sök kanaler", "Sender suchen");
        put("Hae", "Search", "Найти", "Sök", "Suchen");
        put("Tyhjennä", "Clear", "Очистить", "Rensa", "Leeren");
        // The dark and light theme names are independent keys. The light one shares its English
        // value with an unrelated quality label.
        put("Tumma", "Dark", "Тёмная", "Mörkt", "Dunkel");
        put("Vaalea", "Light", "Светлая", "Ljust", "Hell");
        put("Xtream-tunnukset", "Xtream credentials", "Данные Xtream", "Xtream-uppgifter", "Xtream-Zugangsdaten");
        put("M3U-linkki", "M3U link", "Ссылка M3U", "M3U-länk", "M3U-Link");
        put("Tuo M3U-tiedosto", "Import M3U file", "Импорт файла M3U", "Importera M3U-fil", "M3U-Datei importieren");
        put("Avaa testikanava", "Open test channel", "Открыть тестовый канал", "Öppna testkanalen", "Testsender öffnen");
        put("Päivitä kanavat", "Refresh channels", "Обновить каналы", "Uppdatera kanaler", "Sender aktualisieren");
        put("Kanavalähde", "Channel source", "Источник каналов", "Kanalkälla", "Senderquelle");
        // The example scheme and ellipsis in brackets are part of the key. The XMLTV and M3U link
        // hints below follow the same pattern and must match exactly too.
        put("Palvelinosoite (https://…)", "Server address (https://…)", "Адрес сервера (https://…)", "Serveradress (https://…)", "Serveradresse (https://…)");
        put("M3U-linkki (https://…)", "M3U link (https://…)", "Ссылка M3U (https://…)", "M3U-länk (https://…)", "M3U-Link (https://…)");
        put("M3U-soittolista", "M3U playlist", "Плейлист M3U", "M3U-spellista", "M3U-Wiedergabeliste");
        put("Käyttäjätunnus", "Username", "Имя пользователя", "Användarnamn", "Benutzername");
        put("Salasana", "Password", "Пароль", "Lösenord", "Passwort");
        // Stream format names appear unchanged inside every value. Only the surrounding wording
        // varies.
        put("Suosi MPEG-TS-toistoa (oletus HLS)", "Prefer MPEG-TS playback (default: HLS)", "Предпочитать MPEG-TS (по умолчанию HLS)", "Föredra MPEG-TS (standard: HLS)", "MPEG-TS bevorzugen (Standard: HLS)");
        put("Lataa kanavat", "Load channels", "Загрузить каналы", "Läs in kanaler", "Sender laden");
        put("Täytä käyttäjätunnus ja salasana.", "Enter a username and password.", "Введите имя пользователя и пароль.", "Ange användarnamn och lösenord.", "Gib Benutzername und Passwort ein.");
        put("Tiedostovalitsin puuttuu", "File picker unavailable", "Выбор файлов недоступен", "Filväljaren är inte tillgänglig", "Dateiauswahl nicht verfügbar");
        put("Tällä laitteella voit lisätä soittolistan M3U-linkkinä.", "On this device, you can add the playlist as an M3U link.", "На этом устройстве можно добавить плейлист по ссылке M3U.", "På den här enheten kan du lägga till spellistan som M3U-länk.", "Auf diesem Gerät kannst du die Wiedergabeliste als M3U-Link hinzufügen.");
        put("SolleTia-testikanava", "SolleTia test channel", "Тестовый канал SolleTia", "SolleTia-testkanal", "SolleTia-Testsender");
        put("Testi", "Test", "Тест", "Test", "Test");
        put("Kanavalähteestä ei löytynyt toistettavia kanavia.", "No playable channels were found in the source.", "В источнике нет доступных для просмотра каналов.", "Inga spelbara kanaler hittades i källan.", "In der Quelle wurden keine abspielbaren Sender gefunden.");
        put("Kanavien lataus epäonnistui", "Could not load channels", "Не удалось загрузить каналы", "Kanalerna kunde inte läsas in", "Sender konnten nicht geladen werden");
        put("Kanavalähteen virhe", "Channel source error", "Ошибка источника каналов", "Fel i kanalkällan", "Fehler in der Senderquelle");
        put("Tarkista osoite, tunnukset ja verkkoyhteys.", "Check the address, credentials and network connection.", "Проверьте адрес, данные входа и подключение к сети.", "Kontrollera adressen, inloggningsuppgifterna och nätverksanslutningen.", "Prüfe Adresse, Zugangsdaten und Netzwerkverbindung.");
        // The prefix branch in translate uses this entry. The key, including its trailing space,
        // is 31 characters long, which is why translate cuts at index 31 to keep the status
        // number.
        put("Palvelin palautti virheen HTTP ", "The server returned HTTP ", "Сервер вернул ошибку HTTP ", "Servern svarade med HTTP ", "Der Server antwortete mit HTTP ");
        put("Xtream-kirjautuminen epäonnistui. Tarkista tunnukset.", "Xtream sign-in failed. Check your credentials.", "Не удалось войти в Xtream. Проверьте данные входа.", "Xtream-inloggningen misslyckades. Kontrollera dina uppgifter.", "Xtream-Anmeldung fehlgeschlagen. Prüfe deine Zugangsdaten.");
        put("Ladattava tiedosto on liian suuri.", "The file is too large to download.", "Файл слишком большой для загрузки.", "Filen är för stor för att laddas ner.", "Die Datei ist zu groß für den Download.");
        put("Tiedostoa ei saatu avattua.", "Could not open the file.", "Не удалось открыть файл.", "Filen kunde inte öppnas.", "Die Datei konnte nicht geöffnet werden.");
        // Protocol names are written in upper case in the translations while the Finnish key uses
        // lower case. Matching is done only on the Finnish key.
        put("Anna toimiva http- tai https-osoite.", "Enter a valid HTTP or HTTPS address.", "Введите действительный адрес HTTP или HTTPS.", "Ange en giltig HTTP- eller HTTPS-adress.", "Gib eine gültige HTTP- oder HTTPS-Adresse ein.");
        put("Syötä Xtream-palvelimen osoite ilman linkin kyselyosaa.", "Enter the Xtream server address without query parameters.", "Введите адрес сервера Xtream без параметров запроса.", "Ange Xtream-serverns adress utan frågeparametrar.", "Gib die Xtream-Serveradresse ohne Abfrageparameter ein.");
        put("Ohjelmaopas", "TV guide", "Программа передач", "TV-tablå", "TV-Programm");
        put("Oma XMLTV-linkki", "Custom XMLTV link", "Своя ссылка XMLTV", "Egen XMLTV-länk", "Eigener XMLTV-Link");
        put("Käytä kanavalähteen EPG:tä", "Use EPG from the channel source", "Использовать EPG источника каналов", "Använd EPG från kanalkällan", "EPG aus der Senderquelle verwenden");
        put("Päivitä ohjelmatiedot", "Refresh programme data", "Обновить программу передач", "Uppdatera programinformation", "Programmdaten aktualisieren");
        put("XMLTV-linkki (https://…)", "XMLTV link (https://…)", "Ссылка XMLTV (https://…)", "XMLTV-länk (https://…)", "XMLTV-Link (https://…)");
        put("Oma ohjelmaopas", "Custom TV guide", "Своя программа передач", "Egen TV-tablå", "Eigenes TV-Programm");
        put("Tallenna ja päivitä", "Save and refresh", "Сохранить и обновить", "Spara och uppdatera", "Speichern und aktualisieren");
        put("Kuvan ja äänen testi", "Picture and sound test", "Проверка изображения и звука", "Bild- och ljudtest", "Bild- und Tontest");
        put("SolleTia-esittely", "SolleTia demo", "Демонстрация SolleTia", "SolleTia-demo", "SolleTia-Demo");
        put("EPG latautuu…", "Loading EPG…", "Загрузка EPG…", "Läser in EPG…", "EPG wird geladen…");
        // The guide status keys here are short labels. Like every entry, they are returned as
        // written when the language is Finnish.
        put("EPG tyhjä", "EPG is empty", "Нет данных EPG", "EPG är tom", "Keine EPG-Daten");
        put("EPG päivitetty", "EPG updated", "EPG обновлена", "EPG uppdaterades", "EPG aktualisiert");
        put("EPG:n lataus epäonnistui", "Could not load EPG", "Не удалось загрузить EPG", "EPG kunde inte läsas in", "EPG konnte nicht geladen werden");
        put("Kategoriat", "Categories", "Категории", "Kategorier", "Kategorien");
        put("Päivitä", "Refresh", "Обновить", "Uppdatera", "Aktualisieren");
        put("Jatka", "Resume", "Продолжить", "Fortsätt", "Fortsetzen");
        put("Ladataan…", "Loading…", "Загрузка…", "Läser in…", "Wird geladen…");
        put("SolleTia-testielokuva", "SolleTia test movie", "Тестовый фильм SolleTia", "SolleTia-testfilm", "SolleTia-Testfilm");
        put("SolleTia-testisarja", "SolleTia test series", "Тестовый сериал SolleTia", "SolleTia-testserie", "SolleTia-Testserie");
        // Descriptions of built-in test content are ordinary entries with no special treatment.
        put("Sisäinen testiääni ja tekstitys.", "Built-in audio and subtitle test.", "Встроенный тест звука и субтитров.", "Inbyggt ljud- och undertexttest.", "Integrierter Ton- und Untertiteltest.");
        put("Sisältöä ei saatu ladattua.", "Could not load content.", "Не удалось загрузить содержимое.", "Innehållet kunde inte läsas in.", "Der Inhalt konnte nicht geladen werden.");
        put("Ladataan jaksoja…", "Loading episodes…", "Загрузка серий…", "Läser in avsnitt…", "Folgen werden geladen…");
        // Because this exact key exists, translate answers Kausi 1 from the table and never
        // reaches the season regex. Kausi 2 has no entry, so it goes through the regex and becomes
        // Season 2 in English.
        put("Kausi 1", "Season 1", "Сезон 1", "Säsong 1", "Staffel 1");
        put("Tekstitystesti", "Subtitle test", "Проверка субтитров", "Undertexttest", "Untertiteltest");
        put("Jaksoja ei saatu ladattua.", "Could not load episodes.", "Не удалось загрузить серии.", "Avsnitten kunde inte läsas in.", "Die Folgen konnten nicht geladen werden.");
        put("Kaudet", "Seasons", "Сезоны", "Säsonger", "Staffeln");
        put("Yritä päivittää", "Try refreshing", "Попробуйте обновить", "Försök uppdatera", "Aktualisierung versuchen");
        put("Ei sisältöä", "No content", "Нет содержимого", "Inget innehåll", "Keine Inhalte");
        put("Sarjalle ei löytynyt jaksoja.", "No episodes were found for this series.", "Для этого сериала не найдено серий.", "Inga avsnitt hittades för serien.", "Für diese Serie wurden keine Folgen gefunden.");
        put("Tähän näkymään ei löytynyt sisältöä.", "There is no content in this view.", "Здесь нет содержимого.", "Det finns inget innehåll här.", "Hier sind keine Inhalte verfügbar.");
        put("Alusta", "Start over", "С начала", "Börja om", "Von vorn");
        put("Avaa", "Open", "Открыть", "Öppna", "Öffnen");
        put("Kaikki kategoriat", "All categories", "Все категории", "Alla kategorier", "Alle Kategorien");
        put("Kaikki kaudet", "All seasons", "Все сезоны", "Alla säsonger", "Alle Staffeln");
        // Translated as a title rather than a personal name. Callers needing a different sense of
        // the word would need a different key.
        put("Nimi", "Title", "Название", "Titel", "Titel");
        put("Ryhmät", "Groups", "Группы", "Grupper", "Gruppen");
        // Progress texts like this end in the single ellipsis character, not three full stops.
        put("Yhdistetään uudelleen…", "Reconnecting…", "Повторное подключение…", "Ansluter igen…", "Verbindung wird wiederhergestellt…");
        put("Ei saatavilla", "Unavailable", "Недоступно", "Inte tillgängligt", "Nicht verfügbar");
        put("Toistotiedot", "Playback information", "Данные воспроизведения", "Uppspelningsinfo", "Wiedergabeinformationen");
        put("Resoluutio", "Resolution", "Разрешение", "Upplösning", "Auflösung");
        put("Kuvataajuus", "Frame rate", "Частота кадров", "Bildfrekvens", "Bildrate");
        // The quality-check progress message and the quality label after it are separate entries.
        put("Haetaan kuvanlaatuja…", "Checking video qualities…", "Проверка вариантов качества…", "Kontrollerar bildkvaliteter…", "Videoqualitäten werden geprüft…");
        put("Kuvanlaatu", "Video quality", "Качество видео", "Bildkvalitet", "Videoqualität");
        put("Automaattinen", "Auto", "Авто", "Automatiskt", "Automatisch");
        put("Tauko", "Pause", "Пауза", "Pausa", "Pause");
        put("Ääni", "Audio", "Звук", "Ljud", "Ton");
        put("Tekstitys", "Subtitles", "Субтитры", "Undertexter", "Untertitel");
        // The plain timer label and the Uni prefix with separator further down are different keys
        // for different uses.
        put("Uniajastin", "Sleep timer", "Таймер сна", "Insomningstimer", "Sleep-Timer");
        put("Kanavat", "Channels", "Каналы", "Kanaler", "Sender");
        // The plain Back label is independent of the longer back-to-viewing key near the top.
        put("Takaisin", "Back", "Назад", "Tillbaka", "Zurück");
        put("Valinnat", "Options", "Параметры", "Alternativ", "Optionen");
        // This key maps to Next episode, while the similar Seuraavaksi key above maps to Next.
        // Keys that differ only by an ending are unrelated in the table.
        put("Seuraava", "Next episode", "Следующая серия", "Nästa avsnitt", "Nächste Folge");
        // The leading space and middle dot are part of the key and of every value. These fragments
        // are meant to follow other text, and a caller that trims the space misses the entry.
        put(" · Puskuroidaan…", " · Buffering…", " · Буферизация…", " · Buffrar…", " · Wird gepuffert…");
        put("Yritä uudelleen", "Try again", "Повторить", "Försök igen", "Erneut versuchen");
        // The fragment ends with an opening parenthesis and the table holds no closing one.
        // Whatever completes the message is outside this entry.
        put(" · Toisto epäonnistui (", " · Playback failed (", " · Ошибка воспроизведения (", " · Uppspelningen misslyckades (", " · Wiedergabe fehlgeschlagen (");
        put(" · Lähetys päättyi", " · Stream ended", " · Трансляция завершена", " · Sändningen slutade", " · Übertragung beendet");
        put(" · Katsottu loppuun", " · Finished", " · Просмотр завершён", " · Färdigspelat", " · Abgespielt");
        put("Toista uudelleen", "Replay", "Воспроизвести ещё раз", "Spela igen", "Erneut abspielen");
        // Differs from the plain opening-stream key above only by the leading separator. Both
        // exist so each form has its own translation.
        put(" · Avataan lähetystä…", " · Opening stream…", " · Открытие потока…", " · Öppnar sändningen…", " · Stream wird geöffnet…");
        put("Viimeksi katsottu kanava", "Last watched channel", "Последний просмотренный канал", "Senast sedda kanal", "Zuletzt angesehener Sender");
        put("Edellistä katsottua kanavaa ei ole.", "There is no previously watched channel.", "Ранее просмотренного канала нет.", "Det finns ingen föregående kanal.", "Es gibt keinen zuvor angesehenen Sender.");
        put("Odota, että lähetys avautuu.", "Wait for the stream to open.", "Подождите, пока откроется поток.", "Vänta tills sändningen öppnas.", "Warte, bis der Stream geöffnet ist.");
        put("Raitatietoja ei saatu.", "Could not load track information.", "Не удалось получить сведения о дорожках.", "Spårinformation kunde inte läsas in.", "Spurinformationen konnten nicht geladen werden.");
        put("Pois käytöstä", "Off", "Выключено", "Av", "Aus");
        // Has a trailing space but no numbered branch in translate. A full text such as Raita 3
        // misses the table and comes back unchanged in Finnish.
        put("Raita ", "Track ", "Дорожка ", "Spår ", "Spur ");
        put("Toistin ei löytänyt tekstitysraitoja.", "No subtitle tracks found.", "Дорожки субтитров не найдены.", "Inga undertextspår hittades.", "Keine Untertitelspuren gefunden.");
        put("Toistin ei löytänyt ääniraitoja.", "No audio tracks found.", "Звуковые дорожки не найдены.", "Inga ljudspår hittades.", "Keine Tonspuren gefunden.");
        put("Ääniraita", "Audio track", "Звуковая дорожка", "Ljudspår", "Tonspur");
        put("Tätä raitaa ei voitu vaihtaa tällä laitteella.", "This track could not be selected on this device.", "На этом устройстве не удалось выбрать дорожку.", "Spåret kunde inte väljas på enheten.", "Diese Spur konnte auf dem Gerät nicht ausgewählt werden.");
        // Each sleep duration is its own key with fixed numbers. A new duration option needs a new
        // entry here, or its label stays in Finnish.
        put("1 tunti", "1 hour", "1 ч", "1 timme", "1 Stunde");
        put("1 h 30 min", "1 h 30 min", "1 ч 30 мин", "1 tim 30 min", "1 Std. 30 Min.");
        put("2 tuntia", "2 hours", "2 ч", "2 timmar", "2 Stunden");
        // The short minute labels here and below are separate keys even where the English value
        // equals the Finnish one.
        put("1 min", "1 min", "1 мин", "1 min", "1 Min.");
        put("15 min", "15 min", "15 мин", "15 min", "15 Min.");
        put("30 min", "30 min", "30 мин", "30 min", "30 Min.");
        // The prefix keeps its separator and trailing space. The number and the unit key two lines
        // down are joined to it outside the table.
        put("Uni · ", "Sleep · ", "Сон · ", "Insomning · ", "Sleep-Timer · ");
        // The leading space is part of the key so the unit can follow a number directly. The
        // caller's text must include that space to match.
        put(" min", " min", " мин", " min", " Min.");
        // Fallback group names are entries like any other. Other channels and Other are distinct
        // keys.
        put("Muut kanavat", "Other channels", "Другие каналы", "Övriga kanaler", "Weitere Sender");
        put("Muut", "Other", "Другое", "Övrigt", "Sonstiges");
        // The season prefix used by the regex branch in translate. It is six characters long with
        // its space, matching the substring(6) cut there.
        put("Kausi ", "Season ", "Сезон ", "Säsong ", "Staffel ");
        // The episode prefix used by the episode regex branch. Like the season prefix, it is six
        // characters with its trailing space.
        put("Jakso ", "Episode ", "Серия ", "Avsnitt ", "Folge ");
        put("Elokuvat ja sarjat tarvitsevat Xtream-lähteen.", "Movies and series require an Xtream source.", "Для фильмов и сериалов нужен источник Xtream.", "Filmer och serier kräver en Xtream-källa.", "Filme und Serien benötigen eine Xtream-Quelle.");
        put("Ladataan ryhmiä…", "Loading groups…", "Загрузка групп…", "Läser in grupper…", "Gruppen werden geladen…");
        put("Valitse ryhmä", "Choose a group", "Выберите группу", "Välj en grupp", "Gruppe auswählen");
        // Colour choices from here to the lavender entry are plain one-word labels, each with four
        // values.
        put("Valitse teema", "Choose theme", "Выбрать тему", "Välj tema", "Design auswählen");
        put("Taustaväri", "Background colour", "Цвет фона", "Bakgrundsfärg", "Hintergrundfarbe");
        put("Tekstin väri", "Text colour", "Цвет текста", "Textfärg", "Textfarbe");
        put("Teeman oletus", "Theme default", "Как в теме", "Temats standard", "Designstandard");
        put("Musta", "Black", "Чёрный", "Svart", "Schwarz");
        put("Valkoinen", "White", "Белый", "Vit", "Weiß");
        put("Tummansininen", "Navy blue", "Тёмно-синий", "Marinblå", "Dunkelblau");
        put("Tummanvihreä", "Dark green", "Тёмно-зелёный", "Mörkgrön", "Dunkelgrün");
        put("Viininpunainen", "Burgundy", "Бордовый", "Vinröd", "Bordeauxrot");
        put("Hiilenharmaa", "Charcoal", "Угольный", "Kolgrå", "Anthrazit");
        put("Vaaleansininen", "Light blue", "Голубой", "Ljusblå", "Hellblau");
        put("Minttu", "Mint", "Мятный", "Mintgrön", "Mintgrün");
        put("Meripihka", "Amber", "Янтарный", "Bärnsten", "Bernstein");
        put("Laventeli", "Lavender", "Лавандовый", "Lavendel", "Lavendel");
        // The values are short season markers. For Finnish, translate returns K instead of this
        // key. Russian gets the full word with a trailing space rather than a single letter.
        put("Kausitunnus", "S", "Сезон ", "S", "S");
        // The Finnish short form J is produced in translate, not stored here. The table holds only
        // the four non-Finnish markers.
        put("Jaksotunnus", "E", "С", "A", "F");
        put("Pimennä kuva", "Blank screen", "Затемнить экран", "Släck bilden", "Bild abdunkeln");
        put("Päivitykset", "Updates", "Обновления", "Uppdateringar", "Updates");
        put("Tarkista päivitykset", "Check for updates", "Проверить обновления", "Sök uppdateringar", "Nach Updates suchen");
        // The repository prompts below keep the slash-separated placeholder shape in every
        // language. Only the words around the slash are translated.
        put("GitHub-repositorio", "GitHub repository", "Репозиторий GitHub", "GitHub-repo", "GitHub-Repository");
        put("käyttäjä/repo", "owner/repository", "владелец/репозиторий", "ägare/repo", "inhaber/repository");
        put("Anna julkisen GitHub-repon osoite tai käyttäjä/repo.", "Enter the public GitHub repository URL or owner/repository.", "Укажите адрес публичного репозитория GitHub или владелец/репозиторий.", "Ange adressen till ett offentligt GitHub-repo eller ägare/repo.", "Gib die Adresse des öffentlichen GitHub-Repositorys oder Inhaber/Repository ein.");
        put("Anna GitHub-tunnus ja repon nimi.", "Enter the GitHub username and repository name.", "Введите имя пользователя GitHub и название репозитория.", "Ange GitHub-användarnamn och reponamn.", "Gib den GitHub-Benutzernamen und den Repositorynamen ein.");
        put("Versiotieto on virheellinen.", "Invalid version information.", "Неверный номер версии.", "Ogiltig versionsinformation.", "Ungültige Versionsangabe.");
        put("GitHub-julkaisua ei löytynyt.", "No GitHub release was found.", "Релиз GitHub не найден.", "Ingen GitHub-version hittades.", "Kein GitHub-Release gefunden.");
        put("GitHub ei vastannut päivityspyyntöön.", "GitHub did not respond to the update check.", "GitHub не ответил на запрос обновления.", "GitHub svarade inte på uppdateringskontrollen.", "GitHub hat nicht auf die Updateprüfung geantwortet.");
        // The release and verification error messages are separate keys, so each failure case can
        // be worded on its own.
        put("Julkaisusta puuttuu oikeanniminen APK.", "The release does not contain the expected APK filename.", "В релизе нет APK с нужным именем.", "Versionen saknar APK-filen med rätt namn.", "Im Release fehlt die APK mit dem erwarteten Dateinamen.");
        put("APK-tiedoston tarkistus epäonnistui.", "APK verification failed.", "Проверка APK не удалась.", "Verifieringen av APK-filen misslyckades.", "Die APK-Prüfung ist fehlgeschlagen.");
        put("Päivitystä ei voitu ladata.", "Could not download the update.", "Не удалось загрузить обновление.", "Uppdateringen kunde inte laddas ner.", "Das Update konnte nicht heruntergeladen werden.");
        put("GitHub-latausosoite on virheellinen.", "Invalid GitHub download address.", "Неверный адрес загрузки GitHub.", "Ogiltig GitHub-nedladdningsadress.", "Ungültige GitHub-Downloadadresse.");
        // The in-progress update message and the checking message after it are distinct entries
        // with different meanings.
        put("Päivitys on kesken.", "An update is in progress.", "Выполняется обновление.", "En uppdatering pågår.", "Ein Update läuft bereits.");
        put("Tarkistetaan päivityksiä…", "Checking for updates…", "Проверка обновлений…", "Söker efter uppdateringar…", "Updates werden gesucht…");
        put("Uusin versio on jo asennettu.", "The latest version is already installed.", "Последняя версия уже установлена.", "Den senaste versionen är redan installerad.", "Die neueste Version ist bereits installiert.");
        put("Päivitys saatavilla", "Update available", "Доступно обновление", "Uppdatering tillgänglig", "Update verfügbar");
        put("Lataa ja asenna", "Download and install", "Скачать и установить", "Ladda ner och installera", "Herunterladen und installieren");
        put("Päivityksiä ei voitu tarkistaa.", "Could not check for updates.", "Не удалось проверить наличие обновлений.", "Kunde inte söka efter uppdateringar.", "Es konnte nicht nach Updates gesucht werden.");
        put("Ladataan päivitystä…", "Downloading the update…", "Загрузка обновления…", "Laddar ner uppdateringen…", "Update wird heruntergeladen…");
        // Install permission messages from here to the end are the last entries. Like the rest,
        // they are written once during class initialisation.
        put("APK:n versio tai allekirjoitus ei täsmää.", "The APK version or signature does not match.", "Версия или подпись APK не совпадает.", "APK-versionen eller signaturen stämmer inte.", "APK-Version oder Signatur stimmt nicht überein.");
        put("Asennuslupa", "Installation permission", "Разрешение на установку", "Installationstillstånd", "Installationsberechtigung");
        put("Salli sovellusten asennus SolleTia:stä ja palaa takaisin.", "Allow app installs from SolleTia, then return.", "Разрешите установку приложений из SolleTia и вернитесь обратно.", "Tillåt installation av appar från SolleTia och gå sedan tillbaka.", "Erlaube App-Installationen aus SolleTia und kehre danach zurück.");
        put("Avaa asetukset", "Open settings", "Открыть настройки", "Öppna inställningar", "Einstellungen öffnen");
        put("Avaa laitteen asennuslupa asetuksista.", "Open the device's installation permission in Settings.", "Откройте разрешение на установку в настройках устройства.", "Öppna enhetens installationstillstånd i inställningarna.", "Öffne die Installationsberechtigung in den Geräteeinstellungen.");
        put("Androidin asennusikkunaa ei voitu avata.", "Could not open the Android installer.", "Не удалось открыть установщик Android.", "Androids installationsfönster kunde inte öppnas.", "Das Android-Installationsfenster konnte nicht geöffnet werden.");
    }

    /**
     * Stores the four translations under the Finnish key in a new array. The map is private and
     * translate returns single strings, so callers never get a reference to the array. Calling it
     * twice with the same key would replace the first entry.
     */
    private static void put(String key, String en, String ru, String sv, String de) {
        STRINGS.put(key, new String[] { en, ru, sv, de });
    }

    /**
     * Reports whether text is an exact key, without the numbered-pattern fallbacks that translate
     * applies. So contains on Kanava 12 is false even though translate turns it into Channel 12
     * for English. A null text gives false, since no entry has a null key.
     */
    static boolean contains(String text) {
        return STRINGS.containsKey(text);
    }

    /**
     * Returns the text in the requested language. language is compared exactly with fi, ru, sv and
     * de, so any other value, including null, en or a regional form such as fi-FI, gets English
     * from the table.
     */
    static String translate(String language, String text) {
        // Finnish is handled first and needs no table lookup because the keys are Finnish. This
        // also means a null text with language fi comes straight back as null, without reaching
        // the null check below.
        if ("fi".equals(language)) {
            // The two abbreviation keys are the only Finnish texts not returned as given. Echoing
            // the key would show the whole word instead of a one-letter marker.
            if ("Kausitunnus".equals(text)) {
                return "K";
            }
            if ("Jaksotunnus".equals(text)) {
                return "J";
            }
            return text;
        }
        // Checked before any string method is called on text. HashMap.get would accept null, but
        // the matches and startsWith calls below would throw NullPointerException.
        if (text == null) {
            return null;
        }
        // An exact table hit wins over the pattern branches below. That is why any numbered text
        // with its own entry is never split into prefix and number.
        String[] strings = STRINGS.get(text);
        if (strings != null) {
            // Picks slot 1 for ru, 2 for sv, 3 for de and 0 otherwise, matching the order put
            // stores. For example, translate with de and Tallenna returns slot 3, Speichern.
            return strings["ru".equals(language) ? 1 : "sv".equals(language) ? 2 : "de".equals(language) ? 3 : 0];
        }
        // String.matches requires the whole text to fit the pattern, so Kanava 12 matches, while
        // Kanava 12 HD or Kanava alone do not, and only ASCII digits count. The cut at 7 drops the
        // seven characters of the prefix and its space: for sv, Kanava 12 becomes Kanal 12.
        if (text.matches("Kanava [0-9]+")) {
            // The recursive call ends at once, because the prefix is a table key. Even without the
            // entry, the prefix alone has no digits and could not match this pattern again.
            return translate(language, "Kanava ") + text.substring(7);
        }
        // The episode prefix is six characters with its space, hence the cut at 6. For en, Jakso 4
        // becomes Episode 4.
        if (text.matches("Jakso [0-9]+")) {
            return translate(language, "Jakso ") + text.substring(6);
        }
        // Kausi 1 never reaches this branch because its own entry matched above. Kausi 2 does, and
        // for ru becomes Сезон 2.
        if (text.matches("Kausi [0-9]+")) {
            return translate(language, "Kausi ") + text.substring(6);
        }
        // A prefix test rather than a full match, so any suffix is kept as it is. substring(31)
        // drops exactly the 31-character prefix, including its trailing space, so for en a text
        // ending in 404 becomes The server returned HTTP 404.
        if (text.startsWith("Palvelin palautti virheen HTTP ")) {
            return translate(language, "Palvelin palautti virheen HTTP ") + text.substring(31);
        }
        // Any text not covered above comes back unchanged. A missing entry therefore shows the
        // Finnish text instead of failing.
        return text;
    }

    /**
     * Private and empty, so the class cannot be instantiated from outside. Everything is reached
     * through the static methods.
     */
    private AppText() {}
}
