/*
 * Reads length-prefixed string tables from localized resources and exposes base.str as named
 * constants. Every table has the same layout: a little-endian 16-bit entry count, then for each
 * entry a little-endian 16-bit byte length followed by that many bytes. openLocalizedStream finds
 * a file by locale folder. readStringArray, readStringBufferArray and readStringAt parse it
 * through readShort and readUtfString. lookupString caches the base.str array for the static
 * block. readUtfString keeps one scratch array, readBuffer, as static state shared by every read
 * from any of these parsers.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Every constant is one entry of base.str, in entry order (textN is entry N), resolved once during
 * class initialisation. The first lookup loads the whole table, so touching any constant reads the
 * file. The table must hold at least 270 entries, and renumbering the file means renumbering these
 * fields.
 */
public final class ScreenIds {
    /**
     * Entry 0. Like every constant here it is fixed when the class initialises, so a later change
     * of device locale does not reload it.
     */
    public static final String titleText;
    public static final String playerText;
    public static final String msgDamage;
    public static final String msgDamageKill;
    public static final String msgFire;
    public static final String msgFireLow;
    public static final String msgMissed;
    public static final String msgMissedAlt;
    public static final String msgHit;
    public static final String msgCriticalHit;
    public static final String msgKill;
    public static final String msgCriticalKill;
    public static final String msgBarrierDamaged;
    public static final String msgBarrierDestroyed;
    public static final String msgEnemyAttack;
    public static final String msgReviveStart;
    public static final String msgEnemyMissed;
    public static final String msgRevived;
    public static final String msgReviveBlocked;
    public static final String msgAmmoOut;
    public static final String msgAmmoVeryLow;
    public static final String msgAmmoLow;
    public static final String msgAmmoGettingLow;
    public static final String statsCheatText;
    public static final String itemsCheatText;
    public static final String text25;
    public static final String msgHurt;
    public static final String newGameText;
    public static final String continueText;
    public static final String optionsText;
    public static final String exitText;
    public static final String soundText;
    public static final String skillText;
    public static final String easyText;
    public static final String normalText;
    public static final String hardText;
    public static final String backText;
    public static final String resumeText;
    public static final String saveText;
    public static final String loadText;
    public static final String quitText;
    public static final String soundQuestionText;
    public static final String levelDoneText;
    public static final String text43;
    public static final String endText;
    public static final String mainMenuText;
    public static final String secretText;
    public static final String deathText;
    public static final String okText;
    public static final String loadingText;
    public static final String spritesText;
    public static final String nextText;
    public static final String text52;
    public static final String text53;
    public static final String text54;
    public static final String text55;
    public static final String text56;
    public static final String text57;
    public static final String text58;
    public static final String text59;
    public static final String doorName;
    public static final String gruntName;
    public static final String shamanName;
    public static final String keyName;
    public static final String lampName;
    public static final String pillarName;
    public static final String plantName;
    public static final String barrierName;
    public static final String text68;
    public static final String text69;
    public static final String text70;
    public static final String text71;
    public static final String text72;
    public static final String text73;
    public static final String text74;
    public static final String text75;
    public static final String text76;
    public static final String text77;
    public static final String text78;
    public static final String text79;
    public static final String text80;
    public static final String text81;
    public static final String text82;
    public static final String text83;
    public static final String text84;
    public static final String text85;
    public static final String text86;
    public static final String msgYellowKey;
    public static final String msgRedKey;
    public static final String msgGreenKey;
    public static final String msgBlueKey;
    public static final String msgAppears;
    public static final String text92;
    public static final String text93;
    public static final String text94;
    public static final String text95;
    public static final String text96;
    public static final String text97;
    public static final String text98;
    public static final String text99;
    public static final String text100;
    public static final String text101;
    public static final String text102;
    public static final String text103;
    public static final String text104;
    public static final String text105;
    public static final String text106;
    public static final String text107;
    public static final String text108;
    public static final String text109;
    public static final String text110;
    public static final String text111;
    public static final String text113;
    public static final String text114;
    public static final String text115;
    public static final String text116;
    public static final String text117;
    public static final String noText;
    public static final String yesText;
    public static final String text120;
    public static final String eastText;
    public static final String northText;
    public static final String southText;
    public static final String westText;
    public static final String text125;
    public static final String text126;
    public static final String text127;
    public static final String text128;
    public static final String text129;
    public static final String text130;
    public static final String text131;
    public static final String text132;
    public static final String text133;
    public static final String text134;
    public static final String text135;
    public static final String text136;
    public static final String text137;
    public static final String text138;
    public static final String text139;
    public static final String text140;
    public static final String text141;
    public static final String text142;
    public static final String text143;
    public static final String text144;
    public static final String text145;
    public static final String text146;
    public static final String text147;
    public static final String text148;
    public static final String text149;
    public static final String text150;
    public static final String text151;
    public static final String text152;
    public static final String text153;
    public static final String text154;
    public static final String text155;
    public static final String text156;
    public static final String text157;
    public static final String text158;
    public static final String text159;
    public static final String text160;
    public static final String text161;
    public static final String text162;
    public static final String text163;
    public static final String text164;
    public static final String text165;
    public static final String text166;
    public static final String text167;
    public static final String text168;
    public static final String text169;
    public static final String text170;
    public static final String text171;
    public static final String text172;
    public static final String text173;
    public static final String text174;
    public static final String text175;
    public static final String text176;
    public static final String text177;
    public static final String text178;
    public static final String text179;
    public static final String text180;
    public static final String text181;
    public static final String text182;
    public static final String text183;
    public static final String text184;
    public static final String text185;
    public static final String text186;
    public static final String text187;
    public static final String text188;
    public static final String text189;
    public static final String text190;
    public static final String text191;
    public static final String text192;
    public static final String text193;
    public static final String text194;
    public static final String text195;
    public static final String text196;
    public static final String text197;
    public static final String text198;
    public static final String text199;
    public static final String text200;
    public static final String text201;
    public static final String text202;
    public static final String text203;
    public static final String text204;
    public static final String text205;
    public static final String text206;
    public static final String text207;
    public static final String text208;
    public static final String text209;
    public static final String text210;
    public static final String text211;
    public static final String text212;
    public static final String text213;
    public static final String text214;
    public static final String text215;
    public static final String text216;
    public static final String text217;
    public static final String text218;
    public static final String text219;
    public static final String text220;
    public static final String text221;
    public static final String text222;
    public static final String text223;
    public static final String text224;
    public static final String text225;
    public static final String text226;
    public static final String text227;
    public static final String text228;
    public static final String text229;
    public static final String text230;
    public static final String text231;
    public static final String text232;
    public static final String text233;
    public static final String text234;
    public static final String text235;
    public static final String text236;
    public static final String text237;
    public static final String text238;
    public static final String text239;
    public static final String text240;
    public static final String text241;
    public static final String text242;
    public static final String text243;
    public static final String text244;
    public static final String savingText;
    public static final String text246;
    public static final String text247;
    public static final String menuText;
    public static final String text249;
    public static final String text250;
    public static final String text251;
    public static final String text252;
    public static final String text253;
    public static final String text254;
    public static final String text256;
    public static final String text257;
    public static final String text258;
    public static final String text259;
    public static final String text260;
    public static final String text261;
    public static final String text262;
    public static final String text263;
    public static final String text264;
    public static final String text265;
    public static final String text266;
    public static final String text267;
    public static final String text268;
    public static final String text269;
    /**
     * Cache of every base.str entry. The first lookupString call fills it and the code here never
     * resets it, so every later lookup indexes it directly.
     */
    private static String[] stringTable;
    /**
     * Scratch bytes for readUtfString. The array is created at 256 on first use and is only ever
     * replaced by a larger one, so its size is always a multiple of 256.
     */
    private static byte[] readBuffer;

    static {
        // Set before any lookup runs, so the first lookupString call below reads base.str and each
        // later call reuses that array.
        stringTable = null;
        // Lookups run in field order. An IOException while loading base.str surfaces here as a
        // RuntimeException, which class initialisation turns into an ExceptionInInitializerError,
        // and ScreenIds stays unusable afterwards.
        titleText = ScreenIds.lookupString(0);
        playerText = ScreenIds.lookupString(1);
        msgDamage = ScreenIds.lookupString(2);
        msgDamageKill = ScreenIds.lookupString(3);
        msgFire = ScreenIds.lookupString(4);
        msgFireLow = ScreenIds.lookupString(5);
        msgMissed = ScreenIds.lookupString(6);
        msgMissedAlt = ScreenIds.lookupString(7);
        msgHit = ScreenIds.lookupString(8);
        msgCriticalHit = ScreenIds.lookupString(9);
        msgKill = ScreenIds.lookupString(10);
        msgCriticalKill = ScreenIds.lookupString(11);
        msgBarrierDamaged = ScreenIds.lookupString(12);
        msgBarrierDestroyed = ScreenIds.lookupString(13);
        msgEnemyAttack = ScreenIds.lookupString(14);
        msgReviveStart = ScreenIds.lookupString(15);
        msgEnemyMissed = ScreenIds.lookupString(16);
        msgRevived = ScreenIds.lookupString(17);
        msgReviveBlocked = ScreenIds.lookupString(18);
        msgAmmoOut = ScreenIds.lookupString(19);
        msgAmmoVeryLow = ScreenIds.lookupString(20);
        msgAmmoLow = ScreenIds.lookupString(21);
        msgAmmoGettingLow = ScreenIds.lookupString(22);
        statsCheatText = ScreenIds.lookupString(23);
        itemsCheatText = ScreenIds.lookupString(24);
        text25 = ScreenIds.lookupString(25);
        msgHurt = ScreenIds.lookupString(26);
        newGameText = ScreenIds.lookupString(27);
        continueText = ScreenIds.lookupString(28);
        optionsText = ScreenIds.lookupString(29);
        exitText = ScreenIds.lookupString(30);
        soundText = ScreenIds.lookupString(31);
        skillText = ScreenIds.lookupString(32);
        easyText = ScreenIds.lookupString(33);
        normalText = ScreenIds.lookupString(34);
        hardText = ScreenIds.lookupString(35);
        backText = ScreenIds.lookupString(36);
        resumeText = ScreenIds.lookupString(37);
        saveText = ScreenIds.lookupString(38);
        loadText = ScreenIds.lookupString(39);
        quitText = ScreenIds.lookupString(40);
        soundQuestionText = ScreenIds.lookupString(41);
        levelDoneText = ScreenIds.lookupString(42);
        text43 = ScreenIds.lookupString(43);
        endText = ScreenIds.lookupString(44);
        mainMenuText = ScreenIds.lookupString(45);
        secretText = ScreenIds.lookupString(46);
        deathText = ScreenIds.lookupString(47);
        okText = ScreenIds.lookupString(48);
        loadingText = ScreenIds.lookupString(49);
        spritesText = ScreenIds.lookupString(50);
        nextText = ScreenIds.lookupString(51);
        text52 = ScreenIds.lookupString(52);
        text53 = ScreenIds.lookupString(53);
        text54 = ScreenIds.lookupString(54);
        text55 = ScreenIds.lookupString(55);
        text56 = ScreenIds.lookupString(56);
        text57 = ScreenIds.lookupString(57);
        text58 = ScreenIds.lookupString(58);
        text59 = ScreenIds.lookupString(59);
        doorName = ScreenIds.lookupString(60);
        gruntName = ScreenIds.lookupString(61);
        shamanName = ScreenIds.lookupString(62);
        keyName = ScreenIds.lookupString(63);
        lampName = ScreenIds.lookupString(64);
        pillarName = ScreenIds.lookupString(65);
        plantName = ScreenIds.lookupString(66);
        barrierName = ScreenIds.lookupString(67);
        text68 = ScreenIds.lookupString(68);
        text69 = ScreenIds.lookupString(69);
        text70 = ScreenIds.lookupString(70);
        text71 = ScreenIds.lookupString(71);
        text72 = ScreenIds.lookupString(72);
        text73 = ScreenIds.lookupString(73);
        text74 = ScreenIds.lookupString(74);
        text75 = ScreenIds.lookupString(75);
        text76 = ScreenIds.lookupString(76);
        text77 = ScreenIds.lookupString(77);
        text78 = ScreenIds.lookupString(78);
        text79 = ScreenIds.lookupString(79);
        text80 = ScreenIds.lookupString(80);
        text81 = ScreenIds.lookupString(81);
        text82 = ScreenIds.lookupString(82);
        text83 = ScreenIds.lookupString(83);
        text84 = ScreenIds.lookupString(84);
        text85 = ScreenIds.lookupString(85);
        text86 = ScreenIds.lookupString(86);
        msgYellowKey = ScreenIds.lookupString(87);
        msgRedKey = ScreenIds.lookupString(88);
        msgGreenKey = ScreenIds.lookupString(89);
        msgBlueKey = ScreenIds.lookupString(90);
        msgAppears = ScreenIds.lookupString(91);
        text92 = ScreenIds.lookupString(92);
        text93 = ScreenIds.lookupString(93);
        text94 = ScreenIds.lookupString(94);
        text95 = ScreenIds.lookupString(95);
        text96 = ScreenIds.lookupString(96);
        text97 = ScreenIds.lookupString(97);
        text98 = ScreenIds.lookupString(98);
        text99 = ScreenIds.lookupString(99);
        text100 = ScreenIds.lookupString(100);
        text101 = ScreenIds.lookupString(101);
        text102 = ScreenIds.lookupString(102);
        text103 = ScreenIds.lookupString(103);
        text104 = ScreenIds.lookupString(104);
        text105 = ScreenIds.lookupString(105);
        text106 = ScreenIds.lookupString(106);
        text107 = ScreenIds.lookupString(107);
        text108 = ScreenIds.lookupString(108);
        text109 = ScreenIds.lookupString(109);
        text110 = ScreenIds.lookupString(110);
        text111 = ScreenIds.lookupString(111);
        ScreenIds.lookupString(112);
        text113 = ScreenIds.lookupString(113);
        text114 = ScreenIds.lookupString(114);
        text115 = ScreenIds.lookupString(115);
        text116 = ScreenIds.lookupString(116);
        text117 = ScreenIds.lookupString(117);
        noText = ScreenIds.lookupString(118);
        yesText = ScreenIds.lookupString(119);
        text120 = ScreenIds.lookupString(120);
        // Entries 121 to 124 are the compass letters of the status bar, for facings 0, 64, 192 and
        // 128.
        eastText = ScreenIds.lookupString(121);
        northText = ScreenIds.lookupString(122);
        southText = ScreenIds.lookupString(123);
        westText = ScreenIds.lookupString(124);
        text125 = ScreenIds.lookupString(125);
        text126 = ScreenIds.lookupString(126);
        text127 = ScreenIds.lookupString(127);
        text128 = ScreenIds.lookupString(128);
        text129 = ScreenIds.lookupString(129);
        text130 = ScreenIds.lookupString(130);
        text131 = ScreenIds.lookupString(131);
        text132 = ScreenIds.lookupString(132);
        text133 = ScreenIds.lookupString(133);
        text134 = ScreenIds.lookupString(134);
        text135 = ScreenIds.lookupString(135);
        text136 = ScreenIds.lookupString(136);
        text137 = ScreenIds.lookupString(137);
        text138 = ScreenIds.lookupString(138);
        text139 = ScreenIds.lookupString(139);
        text140 = ScreenIds.lookupString(140);
        text141 = ScreenIds.lookupString(141);
        text142 = ScreenIds.lookupString(142);
        text143 = ScreenIds.lookupString(143);
        text144 = ScreenIds.lookupString(144);
        text145 = ScreenIds.lookupString(145);
        text146 = ScreenIds.lookupString(146);
        text147 = ScreenIds.lookupString(147);
        text148 = ScreenIds.lookupString(148);
        text149 = ScreenIds.lookupString(149);
        text150 = ScreenIds.lookupString(150);
        text151 = ScreenIds.lookupString(151);
        text152 = ScreenIds.lookupString(152);
        text153 = ScreenIds.lookupString(153);
        text154 = ScreenIds.lookupString(154);
        text155 = ScreenIds.lookupString(155);
        text156 = ScreenIds.lookupString(156);
        text157 = ScreenIds.lookupString(157);
        text158 = ScreenIds.lookupString(158);
        text159 = ScreenIds.lookupString(159);
        text160 = ScreenIds.lookupString(160);
        text161 = ScreenIds.lookupString(161);
        text162 = ScreenIds.lookupString(162);
        text163 = ScreenIds.lookupString(163);
        text164 = ScreenIds.lookupString(164);
        text165 = ScreenIds.lookupString(165);
        text166 = ScreenIds.lookupString(166);
        text167 = ScreenIds.lookupString(167);
        text168 = ScreenIds.lookupString(168);
        text169 = ScreenIds.lookupString(169);
        text170 = ScreenIds.lookupString(170);
        text171 = ScreenIds.lookupString(171);
        text172 = ScreenIds.lookupString(172);
        text173 = ScreenIds.lookupString(173);
        text174 = ScreenIds.lookupString(174);
        text175 = ScreenIds.lookupString(175);
        text176 = ScreenIds.lookupString(176);
        text177 = ScreenIds.lookupString(177);
        text178 = ScreenIds.lookupString(178);
        text179 = ScreenIds.lookupString(179);
        text180 = ScreenIds.lookupString(180);
        text181 = ScreenIds.lookupString(181);
        text182 = ScreenIds.lookupString(182);
        text183 = ScreenIds.lookupString(183);
        text184 = ScreenIds.lookupString(184);
        text185 = ScreenIds.lookupString(185);
        text186 = ScreenIds.lookupString(186);
        text187 = ScreenIds.lookupString(187);
        text188 = ScreenIds.lookupString(188);
        text189 = ScreenIds.lookupString(189);
        text190 = ScreenIds.lookupString(190);
        text191 = ScreenIds.lookupString(191);
        text192 = ScreenIds.lookupString(192);
        text193 = ScreenIds.lookupString(193);
        text194 = ScreenIds.lookupString(194);
        text195 = ScreenIds.lookupString(195);
        text196 = ScreenIds.lookupString(196);
        text197 = ScreenIds.lookupString(197);
        text198 = ScreenIds.lookupString(198);
        text199 = ScreenIds.lookupString(199);
        text200 = ScreenIds.lookupString(200);
        text201 = ScreenIds.lookupString(201);
        text202 = ScreenIds.lookupString(202);
        text203 = ScreenIds.lookupString(203);
        text204 = ScreenIds.lookupString(204);
        text205 = ScreenIds.lookupString(205);
        text206 = ScreenIds.lookupString(206);
        text207 = ScreenIds.lookupString(207);
        text208 = ScreenIds.lookupString(208);
        text209 = ScreenIds.lookupString(209);
        text210 = ScreenIds.lookupString(210);
        text211 = ScreenIds.lookupString(211);
        text212 = ScreenIds.lookupString(212);
        text213 = ScreenIds.lookupString(213);
        text214 = ScreenIds.lookupString(214);
        text215 = ScreenIds.lookupString(215);
        text216 = ScreenIds.lookupString(216);
        text217 = ScreenIds.lookupString(217);
        text218 = ScreenIds.lookupString(218);
        text219 = ScreenIds.lookupString(219);
        text220 = ScreenIds.lookupString(220);
        text221 = ScreenIds.lookupString(221);
        text222 = ScreenIds.lookupString(222);
        text223 = ScreenIds.lookupString(223);
        text224 = ScreenIds.lookupString(224);
        text225 = ScreenIds.lookupString(225);
        text226 = ScreenIds.lookupString(226);
        text227 = ScreenIds.lookupString(227);
        text228 = ScreenIds.lookupString(228);
        text229 = ScreenIds.lookupString(229);
        text230 = ScreenIds.lookupString(230);
        text231 = ScreenIds.lookupString(231);
        text232 = ScreenIds.lookupString(232);
        text233 = ScreenIds.lookupString(233);
        text234 = ScreenIds.lookupString(234);
        text235 = ScreenIds.lookupString(235);
        text236 = ScreenIds.lookupString(236);
        text237 = ScreenIds.lookupString(237);
        text238 = ScreenIds.lookupString(238);
        text239 = ScreenIds.lookupString(239);
        text240 = ScreenIds.lookupString(240);
        text241 = ScreenIds.lookupString(241);
        text242 = ScreenIds.lookupString(242);
        text243 = ScreenIds.lookupString(243);
        text244 = ScreenIds.lookupString(244);
        savingText = ScreenIds.lookupString(245);
        text246 = ScreenIds.lookupString(246);
        text247 = ScreenIds.lookupString(247);
        menuText = ScreenIds.lookupString(248);
        // Entries 249 to 264 pass through convertPipesToNewlines, so a '|' in the file becomes a
        // line break: an entry stored as "A|B" yields "A\nB". Moving a field in or out of this
        // group changes how its text breaks.
        text249 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(249));
        text250 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(250));
        text251 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(251));
        text252 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(252));
        text253 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(253));
        text254 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(254));
        ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(255));
        text256 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(256));
        text257 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(257));
        text258 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(258));
        text259 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(259));
        text260 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(260));
        text261 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(261));
        text262 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(262));
        text263 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(263));
        text264 = ScreenIds.convertPipesToNewlines(ScreenIds.lookupString(264));
        // From entry 265 on, text is used exactly as read, with any pipes kept.
        text265 = ScreenIds.lookupString(265);
        text266 = ScreenIds.lookupString(266);
        text267 = ScreenIds.lookupString(267);
        text268 = ScreenIds.lookupString(268);
        text269 = ScreenIds.lookupString(269);
    }

    /**
     * Derives a table name from a resource path and opens it with the locale fallback. For
     * "/data/level.bin", stringFileName gives "level.str", which is sought as
     * "/<locale>/level.str", then "/en/level.str", then "/level.str". The caller owns the returned
     * stream and must close it; the result is null when all three are absent.
     */
    public static final InputStream openStringFile(String path) {
        return ScreenIds.openLocalizedStream(ScreenIds.stringFileName(path));
    }

    /**
     * Reads the microedition.locale system property and keeps its first two characters, so "de-DE"
     * becomes "de". A missing property, or one whose read throws (such as a SecurityException),
     * falls back to "en". A value shorter than two characters makes substring throw.
     */
    public static final String currentLocale() {
        String string;
        try {
            string = System.getProperty("microedition.locale");
        }
        catch (Exception exception) {
            string = null;
        }
        if (string == null) {
            string = "en";
        }
        return string.substring(0, 2);
    }

    // tries the locale folder, then the English folder, then the root
    public static final InputStream openLocalizedStream(String fileName) {
        // The Class is the one of the locale String, that is String.class. Every path starts with
        // '/', so resolution begins at the resource root and does not depend on that class. Each
        // fallback runs only when the previous attempt returned null, and null is returned when
        // none of the three exists.
        String locale = ScreenIds.currentLocale();
        Class class_ = locale.getClass();
        InputStream inputStream;
        if ((inputStream = class_.getResourceAsStream("/" + locale + "/" + fileName)) == null) {
            inputStream = class_.getResourceAsStream("/en/" + fileName);
        }
        if (inputStream == null) {
            inputStream = class_.getResourceAsStream("/" + fileName);
        }
        return inputStream;
    }

    /**
     * Returns entry n of a table, or null when the header count is not above n. Entries have
     * variable length and cannot be sought, so it decodes and discards the n entries before it. It
     * leaves the stream open and positioned just after entry n. With a count of 5, n 2 skips
     * entries 0 and 1 and returns entry 2, n 5 returns null, and a negative n skips nothing and
     * returns entry 0.
     */
    public static final String readStringAt(InputStream inputStream, int n) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        String string = null;
        // The count is a signed 16-bit value, so a header of 32768 or more reads as negative and
        // every non-negative n gets null.
        int count = ScreenIds.readShort(dataInputStream);
        if (count > n) {
            int skipped = 0;
            while (skipped < n) {
                ScreenIds.readUtfString(dataInputStream);
                ++skipped;
            }
            string = ScreenIds.readUtfString(dataInputStream);
        }
        return string;
    }

    /**
     * Decodes a whole table into a new array in file order and leaves the stream open. A header
     * count of 32768 or more reads as negative, and the array allocation then throws
     * NegativeArraySizeException. A stream that ends early makes readFully throw EOFException.
     */
    public static final String[] readStringArray(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        String[] stringArray = new String[ScreenIds.readShort(dataInputStream)];
        int n = 0;
        while (n < stringArray.length) {
            stringArray[n] = ScreenIds.readUtfString(dataInputStream);
            ++n;
        }
        return stringArray;
    }

    /**
     * Same layout as readStringArray, but each entry gets its own StringBuffer so callers can edit
     * entries in place. Each String copies its bytes out of readBuffer, so later reads never alter
     * these buffers.
     */
    public static final StringBuffer[] readStringBufferArray(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        StringBuffer[] stringBufferArray = new StringBuffer[ScreenIds.readShort(dataInputStream)];
        int n = 0;
        while (n < stringBufferArray.length) {
            stringBufferArray[n] = new StringBuffer(ScreenIds.readUtfString(dataInputStream));
            ++n;
        }
        return stringBufferArray;
    }

    /**
     * Replaces every '|' with a newline and leaves other characters untouched, so "A|B|C" becomes
     * three lines.
     */
    private static String convertPipesToNewlines(String string) {
        return string.replace('|', '\n');
    }

    /**
     * Keeps the text between the last '/' and the last '.' and appends ".str", so "/a/b/level.bin"
     * gives "level.str". "level.bin" with no slash gives the same, because lastIndexOf returns -1
     * and the start becomes 0. The path must contain a '.' after its last '/', or substring
     * throws.
     */
    private static String stringFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')) + ".str";
    }

    /**
     * On the first call, loads all of base.str and caches the array; every call then returns entry
     * n. The finally block closes the stream whether or not parsing failed and ignores errors from
     * close. An n outside the table throws ArrayIndexOutOfBoundsException.
     */
    private static String lookupString(int n) {
        if (stringTable == null) {
            // Uses the same fallback as every other table, so a base.str in the device locale's
            // folder wins over the English one.
            InputStream inputStream = ScreenIds.openLocalizedStream("base.str");
            try {
                stringTable = ScreenIds.readStringArray(inputStream);
            }
            catch (IOException iOException) {
                // Wraps the checked exception so it can escape the static initialiser. Only its
                // toString text is kept, not the original exception object.
                throw new RuntimeException(iOException.toString());
            }
            finally {
                try {
                    inputStream.close();
                }
                catch (IOException iOException) {
                }
            }
        }
        return stringTable[n];
    }

    // little-endian 16-bit value
    private static short readShort(DataInput dataInput) throws IOException {
        int low = dataInput.readByte();
        int high = dataInput.readByte();
        return (short)(high << 8 | low & 255);
    }

    /**
     * Reads one entry: a 16-bit length from readShort, then exactly that many bytes into
     * readBuffer through readFully, which throws EOFException if the stream ends first. new
     * String(byte[], int, int) decodes with the platform default encoding, not the modified UTF-8
     * of DataInput.readUTF. A length of 0 yields an empty string.
     */
    private static String readUtfString(DataInputStream dataInputStream) throws IOException {
        short length = ScreenIds.readShort(dataInputStream);
        if (readBuffer == null) {
            readBuffer = new byte[256];
        }
        if (readBuffer.length < length) {
            // Grows to the next multiple of the current size above length. A 256-byte buffer with
            // length 300 becomes 512; a 512-byte buffer with length 600 becomes 1024.
            readBuffer = new byte[(length / readBuffer.length + 1) * readBuffer.length];
        }
        dataInputStream.readFully(readBuffer, 0, length);
        // Only the first length bytes count; the rest of the buffer holds leftovers from earlier
        // reads.
        return new String(readBuffer, 0, length);
    }
}
