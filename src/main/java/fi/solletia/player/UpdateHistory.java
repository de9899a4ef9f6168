/*
 * Holds the in-app release notes as two static tables matched by position: version labels and, for
 * each one, a Finnish and an English description. Nothing is computed here. To add a release, put
 * its label at the front of VERSIONS and its two-text row at the front of ENTRIES together.
 */
package fi.solletia.player;

/** Release notes per version, in Finnish and English. */
final class UpdateHistory {
    /**
     * Version labels run newest first, 46 in all, and the order compares each dot-separated part
     * as a number rather than as text. For example, "0.7.24" comes before "0.7.7" because 24 is
     * greater than 7, although a plain string comparison would put "0.7.7" first since '7' sorts
     * after '2'. The gap between those two labels means no notes exist for any release between
     * them. The last label, "0.1", has only two parts, so code that splits these labels on dots
     * cannot assume three numbers.
     */
    static final String[] VERSIONS = {"0.7.52", "0.7.51", "0.7.50", "0.7.49",
            "0.7.48", "0.7.47", "0.7.46", "0.7.45", "0.7.44", "0.7.43",
            "0.7.42", "0.7.41", "0.7.40", "0.7.39", "0.7.38", "0.7.37",
            "0.7.36", "0.7.35", "0.7.34", "0.7.33", "0.7.32", "0.7.31",
            "0.7.30", "0.7.29", "0.7.28", "0.7.27", "0.7.26", "0.7.25",
            "0.7.24", "0.7.7", "0.7.6", "0.7.5", "0.7.4", "0.7.3", "0.7.2",
            "0.7.1", "0.7.0", "0.6.1", "0.6.0", "0.5.0", "0.4.0", "0.3.0",
            "0.2.0", "0.1.2", "0.1.1", "0.1"};

    /**
     * ENTRIES has exactly as many rows as VERSIONS (46), and row i describes the label at
     * VERSIONS[i]. So row 0 belongs to "0.7.52", and the last row, the first-release text, belongs
     * to "0.1". Each row holds the Finnish text at index 0 and the English text at index 1.
     * Inserting or removing a row without doing the same in VERSIONS shifts every later note onto
     * the wrong version. The texts contain non-ASCII letters and a typographic apostrophe, so the
     * compiler must read the source in a matching encoding or they will be garbled.
     */
    static final String[][] ENTRIES = {
            {"GitHub-päivityksen testijulkaisu.", "GitHub update test release."},
            {"Profiilikuvien sovitus, profiilin valinta ennen katselua, profiilin nimeäminen ja poistaminen sekä GitHub-päivitysten tarkistus.",
                    "Profile picture fitting, viewer selection before watching, renaming and deleting profiles, and GitHub update checks."},
            {"Neonintro uudella äänellä, tiiviimpi kanavalista, takaisin katseluun esikatselusta ja seitsemän päivän Premium-kokeilu.",
                    "Neon intro with new audio, a denser channel list, return from preview to live TV and a seven-day Premium trial."},
            {"Piilotettujen ryhmien, suosikkien ja oletuskielien tilisynkronointi, videoiden kieliraitojen tarkistus ja selaimen vaalean teeman korjaus.",
                    "Account sync for hidden groups, favourites and language defaults, video track checks, and browser light-theme contrast."},
            {"Yhtenäinen Live TV-, elokuva- ja sarjanäkymä, sivupalkki, katseluprofiilit käynnistyksessä, kielisuodattimet ja selaimen kirjanmerkkiruudukko.",
                    "Unified Live TV, movie and series layouts, a navigation drawer, startup profile selection, language filters and a browser bookmark grid."},
            {"Isot profiilikortit, 20 piirroskuvaa, teeman mukainen häivytys ryhmänäkymässä ja selaimen oletuskirjanmerkit.",
                    "Large profile cards, 20 illustrated avatars, theme-aware preview fade in group view and browser starter bookmarks."},
            {"Katseluprofiilien yhteinen Jatka katselua -lista sekä suuret, teemaan häivytetyt elokuva- ja sarjakuvat.",
                    "Continue Watching on viewer profiles and large, theme-faded movie and series artwork."},
            {"Isompi live-esikatselu teeman värisellä häivytyksellä, kanavalogot sekä Nyt- ja Seuraavaksi-tiedot.",
                    "Larger live preview with theme-aware fades, channel logos, and Now and Next details."},
            {"Selain kaukosäädinosoittimella, hiirituki ja kirjanmerkkien kotinäkymä. Kaksi Takaisin-painallusta palaa aiempaan SolleTia-näkymään.",
                    "Browser with a remote-controlled pointer, mouse support and a bookmarks home. Press Back twice to return to the previous SolleTia screen."},
            {"Tilikohtainen Premium, katseluprofiilit, soittolistojen ja jatkamiskohtien synkronointi, toiston siirto sekä yhteinen haku kunkin osion ryhmille.",
                    "Account-wide Premium, viewer profiles, playlist and resume sync, playback transfer, and search across each section’s groups."},
            {"Toiston kuvakkeet ja kaksivaiheinen Takaisin, valittava aloitusnäkymä, Premium-lukitusmerkinnät ja uudet näytönsäästäjät.",
                    "Playback icons and two-step Back, selectable startup screen, Premium lock indicators and new screensavers."},
            {"QR-kirjautuminen yhdistyy Supabasen tietokantarajapintaan.",
                    "QR sign-in connects to the Supabase database API."},
            {"SolleTia-tilin luonti ja kirjautuminen QR-koodilla sekä tilikohtaisen Premiumin tarkistus.",
                    "SolleTia account creation and QR sign-in, with account Premium verification."},
            {"Kanavasiivous toimii omassa taustajonossaan ja sen voi perua.",
                    "Channel cleanup runs in its own background queue and can be cancelled."},
            {"Premium-kokeilun aloitusilmoitus näyttää oikean keston: kolme vuorokautta.",
                    "The Premium trial start message shows the correct duration of three days."},
            {"Kloonikanavien piilotus, kanavien aakkosjärjestys, XMLTV-kanavan käsin yhdistäminen, välitön kieli- ja teemavaihto asetuksissa sekä iPhone-peilauksen poisto.",
                    "Duplicate channel hiding, alphabetical order, manual XMLTV mapping, immediate settings appearance updates, and removal of iPhone mirroring."},
            {"iPhonen kotiverkon näytönjaon vastaanotin SolleTia Mirror -lähetyssovellukselle.",
                    "Local-network iPhone screen-sharing receiver for the SolleTia Mirror sender."},
            {"Premiumin ominaisuuslista, kellollinen näytönsäästäjä, kuvatilat ja kuvasäädöt sekä ääniraitojen kanavamäärät.",
                    "Premium feature list, a clock screensaver, picture presets and adjustments, and audio channel counts."},
            {"Nyt ja Seuraava kellonaikoineen, Xtreamin varahaku, suurempi esikatselu, uusi Takaisin-ohjaus ja kiiltävät valikkopinnat.",
                    "Now and Next with times, Xtream guide fallback, larger previews, improved Back navigation and glossy menu surfaces."},
            {"Tumman teeman neonhehku, vaihdettava päävalikon puoli, tulevien tilitoimintojen näkymät ja soittolistat asetuksissa.",
                    "Dark-theme neon glow, movable main menu, account entry screens and playlists under Settings."},
            {"Isompi läpinäkyvä SolleTia-merkki ja suoraan pieneen ikkunaan avautuva kanavaesikatselu.",
                    "A larger transparent SolleTia logo and channel previews that open directly at their intended size."},
            {"Uusi tumma oletusteema, selkeä kaukosäädinnavigointi, siistimpi esikatselu ja korjauksia ohjelmaoppaan lataukseen ja näyttämiseen.",
                    "New dark default theme, simpler remote navigation, a cleaner preview and fixes for guide loading and display."},
            {"Kevyempi ohjelmaopas, uusi sovelluskuvake, viimeksi katsotut kanavat, Jatka katselua, EPG:n aikakorjaus ja kuvan sovitus.",
                    "A lighter guide, a new app icon, recent channels, Continue watching, guide time offset and display modes."},
            {"Piiloutuvat TV-valikot, live-esikatselu, aikajanaopas, M3U-tuonti kotiverkosta ja IPTV:n bitratekatto. PC-striimaus Premiumiin, kolmen vuorokauden kokeilu ja päivitystarkistus käynnistyessä.",
                    "Collapsible TV menus, live preview, a timeline guide, network M3U import and an IPTV bitrate limit. Premium PC streaming, a three-day trial and update checks on startup."},
            {"Kieliraidat tarkistetaan ennen kanavan kuvan ja äänen käynnistämistä.",
                    "Language tracks are checked before live playback starts."},
            {"Valittavat äänen ja tekstityksen oletuskielet sekä automaattinen vaihtoehtoisen Xtream-lähetysmuodon kokeilu.",
                    "Configurable audio and subtitle languages with automatic alternate Xtream stream probing."},
            {"Vaihtoehtoisen lähetysmuodon voi valita tekstitysvalikosta myös silloin, kun osa kielistä löytyy.",
                    "The subtitle menu offers an alternate stream format even when some languages are available."},
            {"Lasimaiset ponnahdusikkunat, asetuspaneeli kellon alle ja viisi teemaa, mukaan lukien 8-bittinen.",
                    "Glass dialogs, a settings panel below the clock, and five themes including 8-bit."},
            {"Valolasi-oletusteema, uusi intro ja Prisma-kuvake. Asetusryhmät, piilotettavat päävalikon osiot, Nyt- ja Seuraavaksi-sarakkeet sekä Sunshine-kuvanlaatuprofiilit.",
                    "Glass default theme, new intro and Prism icon. Grouped settings, optional main menu entries, Now and Next columns and Sunshine quality presets."},
            {"Testikanava asetuksiin, kanavakohtainen PIN-lukko, sää ja kello sekä ohjelmaoppaan nimihaku. Grafiitti, Hiekka ja Metsä Arden Bluen tilalle.",
                    "Test channel in Settings, per-channel PIN lock, weather and clock, and programme-title search. Graphite, Sand and Forest replace Arden Blue."},
            {"Oma äänitervehdys käynnistysintroa varten. Tallenne on rajattu ja sen äänenvoimakkuus tasattu.",
                    "Custom startup greeting with trimmed silence and balanced audio volume."},
            {"Päävalikon ja kanavaryhmien erilliset sarakkeet, pysyvä Suosikit-painike ja selkeämpi kaukosäädinohjaus.",
                    "Separate navigation and channel-group columns, a persistent Favourites shortcut, and clearer remote navigation."},
            {"Teemojen väriyhdistelmien luettavuus, asetusten paluu edelliseen valikkoon ja teemakohtaiset SolleTia-logot.",
                    "Improved theme contrast and settings navigation, plus a distinct SolleTia wordmark for each theme."},
            {"Päivityshaku suoraan SolleTia:n GitHubista ja sovelluksen oma päivitysloki. Arden Bluen valintakorostus korjattu. Uudet Pikselilaakso- ja Iltahämärä-teemat.",
                    "Updates now come directly from SolleTia’s GitHub. Added an in-app changelog, fixed Arden Blue focus contrast and added Pixel Valley and Twilight themes."},
            {"Musta Neon-oletusteema, mintunväriset tekstit ja viisi neonväristä kirjainta käynnistysintrossa.",
                    "New Neon default with a black background, mint text and five neon letters in the intro."},
            {"Arden Blue -teema ja selkeämmät fontit. Soittolistapainike sivupalkkiin. Värillinen intro, läpikuultava kanavahaku ja kanavaryhmien massavalinta.",
                    "Arden Blue, clearer fonts and a sidebar playlist button. Colourful intro, translucent search and bulk channel-group selection."},
            {"Nimetyt soittolistaprofiilit, selkeämpi kaukosäädinohjaus ja äänekäs käynnistysintro. Media3-soitin paransi tekstitysraitojen tunnistusta.",
                    "Named playlists, clearer remote navigation, a startup intro and Media3 playback with improved subtitle detection."},
            {"QR-oston tilalle yhteystieto. Lyhyemmät offline-aktivointikoodit vanhojen koodien rinnalle.",
                    "Purchase contact and shorter offline activation codes alongside legacy codes."},
            {"Kokeellinen QR-osto sekä puhelimeen sopiva maksulinkki. Vaakasuunnan käyttöliittymää parannettiin puhelimille ja tableteille.",
                    "Experimental QR purchases, a mobile payment link and a more compact landscape layout."},
            {"SolleTia Premium, laitekohtaiset aktivointikoodit ja 24 tunnin kokeilu.",
                    "SolleTia Premium, device-specific activation codes and a 24-hour trial."},
            {"Päivitysten tarkistus GitHub-julkaisuista.",
                    "Update checks from GitHub Releases."},
            {"Kanavaryhmät ja ohjelmatiedot rinnakkain. Kaukosäädinvalikot, laajemmat teema- ja kieliasetukset sekä elokuvien ja sarjojen jatkaminen.",
                    "Channel groups alongside programme details, remote controls, more theme and language settings, and video resume."},
            {"Xtream-elokuvat ja -sarjat omiin näkymiin.",
                    "Dedicated views for Xtream movies and series."},
            {"Varhainen korjausversio ja SolleTia-kuvakkeen päivitys.",
                    "Early maintenance release and updated SolleTia icon."},
            {"Käynnistyskaatumisen korjaus.",
                    "Fixed a startup crash."},
            {"Ensimmäinen versio. Live-TV, M3U, Xtream, suositut kanavat, ohjelmaopas, uniajastin sekä ääni- ja tekstitysraitojen valinta.",
                    "First release with live TV, M3U, Xtream, favourites, a programme guide, sleep timer, and audio and subtitle selection."}
    };

    /**
     * Together with the final class, this private constructor means no instance or subclass can be
     * made, so the tables are reached only through the static fields.
     */
    private UpdateHistory() {
        // Static data container only.
    }
}
