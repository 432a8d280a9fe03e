// Stand-in data for the native engine's dictionaries: the engine shadow's own tiny glossary
// (ShadowBelvirel). It is not the app's encrypted dictionaries, which stay empty placeholders.
package standin;

import java.util.HashMap;
import java.util.Map;

final class Glossary {

    /**
     * Per language code (as Belvirel passes it to abcdef): one word for each glyph count
     * from 1 to 4, each as { recognized text, romanization, English translation }.
     */
    private static final Map<String, String[][]> WORDS = new HashMap<String, String[][]>();

    static {
        WORDS.put("CHtoEN", new String[][] {
                { "水", "shuǐ", "Water" },
                { "出口", "chūkǒu", "Exit" },
                { "火车站", "huǒchēzhàn", "Train station" },
                { "禁止吸烟", "jìnzhǐ xīyān", "No smoking" } });
        WORDS.put("JPtoEN", new String[][] {
                { "水", "mizu", "Water" },
                { "出口", "deguchi", "Exit" },
                { "駐車場", "chūshajō", "Parking lot" },
                { "立入禁止", "tachiiri kinshi", "No entry" } });
        WORDS.put("KRtoEN", new String[][] {
                { "물", "mul", "Water" },
                { "출구", "chulgu", "Exit" },
                { "화장실", "hwajangsil", "Restroom" },
                { "금연구역", "geumyeon guyeok", "No smoking area" } });
    }

    private Glossary() {
    }

    /**
     * Returns { recognized text, romanization, translation } for a line of the given number
     * of glyphs (the longest word for more than 4), or null without a glossary or glyphs.
     */
    static String[] lookup(String language, int glyphs) {
        String[][] words = language == null ? null : WORDS.get(language);
        if (words == null || glyphs < 1) {
            return null;
        }
        return words[Math.min(glyphs, words.length) - 1];
    }
}
