/*
 * Supplies the ordered advice lists that ReportBuilder prints under a finding's guide: title gives
 * the heading, and steps maps each Guide value to its list. Both return text through t as English
 * and Lithuanian pairs, so a change to one language needs the matching change in the other. List
 * order is reading order, because ReportBuilder numbers entries from 1 in list order. Several
 * entries are written to follow the ones before them.
 */
package com.b3.integrity.core

/**
 * Plain-language response steps, shown for findings that carry a guide.
 */
object ResponseGuide {

    /**
     * The heading promises an order, so each list below must stay in the sequence its steps are
     * meant to be done.
     */
    fun title(): String = t("What to do now, in this order", "Ką daryti dabar, šia tvarka")

    /**
     * The when is the function's value and has no else branch, so it must cover every Guide value;
     * adding a value means adding its list here. Each call builds a new list, and each of the
     * three lists holds six entries.
     */
    fun steps(guide: Guide): List<String> = when (guide) {
        // Safety planning comes first because the first entry warns that the installer will notice
        // once the app goes quiet. Evidence is saved before removal, and the screen lock and
        // account changes follow removal. A rescan, with a factory reset if anything returns,
        // comes last. The second entry tells the user to share this report, which is the text
        // ReportBuilder.share sends.
        Guide.STALKERWARE -> listOf(
            t(
                "Your safety first. Whoever installed this will notice when it goes quiet. If that person could harm you, make a plan before you change anything — talk to a support organisation (stopstalkerware.org lists them) from a phone or computer they cannot reach.",
                "Pirmiausia — jūsų saugumas. Tas, kas tai įdiegė, pastebės, kai programa nutils. Jei tas asmuo gali jums pakenkti, prieš ką nors keisdami susidarykite planą — pasikalbėkite su pagalbos organizacija (jų sąrašas: stopstalkerware.org) iš telefono ar kompiuterio, kurio jis nepasiekia."
            ),
            t(
                "Keep the evidence. Use “Share report” and send it somewhere only you control, and take screenshots. Police or a lawyer may need it later.",
                "Išsaugokite įrodymus. Paspauskite „Dalytis ataskaita“ ir nusiųskite ją ten, kur prieigą turite tik jūs, padarykite ekrano nuotraukų. Vėliau jų gali prireikti policijai ar teisininkui."
            ),
            t(
                "Take away its powers, then remove it. Settings → Security → Device admin apps: switch it off. Settings → Accessibility: switch it off. Then use “Remove” here. If it refuses, restart in Safe mode (hold the power button, then long-press “Power off”) and uninstall it there.",
                "Atimkite jos galias, tada pašalinkite. Nustatymai → Sauga → Įrenginio administratoriaus programos: išjunkite. Nustatymai → Pritaikymas neįgaliesiems: išjunkite. Tada spauskite „Pašalinti“ čia. Jei nepavyksta, paleiskite telefoną saugiuoju režimu (laikykite maitinimo mygtuką, tada ilgai spauskite „Išjungti“) ir pašalinkite ten."
            ),
            t(
                "Close the door it came through. Set a new screen lock nobody else knows, delete fingerprints and faces that are not yours, and switch off “Install unknown apps” for every app.",
                "Uždarykite duris, pro kurias ji pateko. Nustatykite naują ekrano užraktą, kurio nežino niekas kitas, ištrinkite ne savo pirštų atspaudus ir veidus, visoms programoms išjunkite „Diegti nežinomas programas“."
            ),
            t(
                "From another device, change the passwords of your Google account, email and messengers, turn on two-step verification, and sign out every session and device you do not recognise.",
                "Iš kito įrenginio pakeiskite „Google“ paskyros, el. pašto ir pokalbių programų slaptažodžius, įjunkite dviejų veiksnių patvirtinimą ir atjunkite visas neatpažįstamas sesijas bei įrenginius."
            ),
            t(
                "Scan again. If anything comes back, save your photos and contacts, factory-reset the phone and set it up as new — do not restore apps from a backup.",
                "Skenuokite dar kartą. Jei kas nors sugrįžta, išsaugokite nuotraukas ir kontaktus, atkurkite gamyklinius nustatymus ir nustatykite telefoną kaip naują — neatkurkite programų iš atsarginės kopijos."
            )
        )
        // Unlike the stalkerware list, this one forbids resetting, cleaning or uninstalling at the
        // start, since the first entry states that the traces are the evidence an expert needs.
        // Experts are contacted from another device in the third entry. Reset or replacement waits
        // until the fifth entry, once they have what they need. The report itself is meant to be
        // sent to those experts.
        Guide.TARGETED -> listOf(
            t(
                "Do not reset, clean or uninstall anything yet. The traces are the evidence; a reset destroys what an expert needs to confirm the attack and who is behind it.",
                "Kol kas nieko neatkurkite, nevalykite ir nešalinkite. Pėdsakai yra įrodymai; atkūrimas sunaikina tai, ko ekspertui reikia atakai ir jos vykdytojui nustatyti."
            ),
            t(
                "Assume the phone can hear and see. Stop sensitive calls and chats on it, do not discuss this finding on it, and leave it outside sensitive meetings. Keep it charged and behave normally otherwise.",
                "Laikykite, kad telefonas girdi ir mato. Nebeveskite juo jautrių pokalbių, neaptarinėkite juo šio radinio ir palikite jį už jautrių susitikimų durų. Kitais atžvilgiais elkitės įprastai ir laikykite jį įkrautą."
            ),
            t(
                "From a different device and network, get expert help and send them this report: Access Now Digital Security Helpline (help@accessnow.org), Amnesty Security Lab (securitylab.amnesty.org/get-help), or your organisation's security team.",
                "Iš kito įrenginio ir kito tinklo kreipkitės į ekspertus ir nusiųskite jiems šią ataskaitą: „Access Now“ skaitmeninio saugumo pagalbos linija (help@accessnow.org), „Amnesty“ saugumo laboratorija (securitylab.amnesty.org/get-help) arba jūsų organizacijos saugumo komanda."
            ),
            t(
                "Preserve more evidence if you can: run the full scan from a computer (deep scan, option 3) and keep its folder. Write down dates, and any strange links, messages or missed calls you remember.",
                "Jei galite, išsaugokite daugiau įrodymų: atlikite išsamią patikrą iš kompiuterio (gili patikra, 3 būdas) ir išsaugokite jos aplanką. Užsirašykite datas ir prisimenamas keistas nuorodas, žinutes ar praleistus skambučius."
            ),
            t(
                "Once the experts have what they need: replace the phone if you can; otherwise factory-reset and update it. From a clean device change every password, end all sessions, and warn the contacts and sources who may be exposed.",
                "Kai ekspertai turės, ko jiems reikia: jei galite, pakeiskite telefoną; jei ne — atkurkite gamyklinius nustatymus ir atnaujinkite. Iš švaraus įrenginio pakeiskite visus slaptažodžius, nutraukite visas sesijas ir įspėkite kontaktus bei šaltinius, kuriems gali grėsti pavojus."
            ),
            t(
                "Afterwards: install updates the day they arrive, restart the phone daily (most implants do not survive a restart), never open unexpected links, and consider a hardened system such as GrapheneOS.",
                "Vėliau: atnaujinimus diekite tą pačią dieną, telefoną perkraukite kasdien (dauguma implantų perkrovimo neišgyvena), niekada neatidarykite netikėtų nuorodų ir apsvarstykite sustiprintą sistemą, pvz., „GrapheneOS“."
            )
        )
        // The first entry refers to steps 3–4, which ReportBuilder prints as the third and fourth
        // entries here: saving data, then reinstalling the official image and locking the
        // bootloader. Inserting or moving an entry above them shifts those numbers, in both
        // languages, and leaves the reference pointing at other steps. The fourth entry gives the
        // reason a normal factory reset is not enough.
        Guide.ROOT_TOOLS -> listOf(
            t(
                "If you rooted this phone yourself: any app you grant root can read everything. Do not use it for sensitive work — or undo it (steps 3–4).",
                "Jei patys įgijote root teises: bet kuri programa, kuriai suteikiate root, gali skaityti viską. Nenaudokite telefono jautriam darbui — arba atšaukite tai (3–4 žingsniai)."
            ),
            t(
                "If you did not: treat the phone as compromised. Do not type passwords on it and move sensitive conversations to another device today.",
                "Jei to nedarėte: laikykite telefoną pažeistu. Nerašykite jame slaptažodžių ir jautrius pokalbius dar šiandien perkelkite į kitą įrenginį."
            ),
            t(
                "Save what you need — photos, contacts, documents. Not apps, and not a full backup.",
                "Išsaugokite, ko reikia — nuotraukas, kontaktus, dokumentus. Ne programas ir ne pilną atsarginę kopiją."
            ),
            t(
                "Reinstall the official system image and lock the bootloader. A normal factory reset is not enough: root lives in the system partitions a reset does not touch.",
                "Iš naujo įdiekite oficialų sistemos atvaizdą ir užrakinkite įkroviklį. Įprasto gamyklinių nustatymų atkūrimo nepakanka: root gyvena sistemos skaidiniuose, kurių atkūrimas neliečia."
            ),
            t(
                "From another device, change the passwords you used on this phone and end their sessions.",
                "Iš kito įrenginio pakeiskite slaptažodžius, kuriuos naudojote šiame telefone, ir nutraukite jų sesijas."
            ),
            t(
                "Run the scan and the deep scan again to confirm the phone is back to a verified state.",
                "Dar kartą atlikite patikrą ir gilią patikrą, kad įsitikintumėte, jog telefonas grįžo į patikrintą būseną."
            )
        )
    }
}
