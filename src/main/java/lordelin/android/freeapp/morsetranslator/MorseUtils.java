/*
 * Translates between plain text and dot-dash Morse in both directions, scores how much of a Morse
 * string reads as basic characters, and turns Morse into tone and gap lengths in milliseconds. The
 * constructor fills the forward character tables and builds the reverse tables from them, and
 * every lookup depends on that. Text is upper-cased and tidied before encoding. Morse is
 * normalised by tidyMorse before it is decoded, scored or timed. convert and convertPro pick the
 * direction by testing whether the input holds only Morse symbols, and the Pro variants also read
 * and write prosign groups such as <SOS>.
 */
package lordelin.android.freeapp.morsetranslator;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MorseUtils {


    private static final String TAG = "MorseTranslate";


    /**
     * Dit units in one word. At 20 wpm, morse2timingsFarnsworth makes one dit 60000/(50*20) = 60
     * ms.
     */
    int DITS_PER_WORD = 50;
    int SAMPLE_RATE = 8000;
    boolean noAudio = false;
    int samplePos = 0;
    boolean finishedPlaying = true;

    /**
     * Full character table, including punctuation, accented letters and ' ' as the word separator
     * "/". It is used for encoding, and its reverse is used for decoding.
     */
    Hashtable<Character,String> text2morseH = new Hashtable<Character,String>();
    /**
     * Holds letters, digits and '.' only; evalmorse scores against its reverse.
     */
    Hashtable<Character,String> text2morseHBasic = new Hashtable<Character,String>();
    /**
     * Several characters share a code, for example Ä, Ą and Æ all use ".-.-". Only one of them
     * survives per code: whichever key the constructor loop reaches last.
     */
    Hashtable<String,Character> morse2textH = new Hashtable<String,Character>();
    Hashtable<String, Character> morse2textHBasic = new Hashtable<String, Character>();
    Hashtable<String,String> prosign2morse = new Hashtable<String,String>();
    /**
     * <SK> and <VA> share a code, as do <SN> and <VE>, so each of those codes maps back to just
     * one name.
     */
    Hashtable<String,String> morse2prosign = new Hashtable<String,String>();



    public MorseUtils() {

        text2morseHBasic.put('A',".-");
        text2morseHBasic.put('B',"-...");
        text2morseHBasic.put('C',"-.-.");
        text2morseHBasic.put('D',"-..");
        text2morseHBasic.put('E',".");
        text2morseHBasic.put('F',"..-.");
        text2morseHBasic.put('G',"--.");
        text2morseHBasic.put('H',"....");
        text2morseHBasic.put('I',"..");
        text2morseHBasic.put('J',".---");
        text2morseHBasic.put('K',"-.-");
        text2morseHBasic.put('L',".-..");
        text2morseHBasic.put('M',"--");
        text2morseHBasic.put('N',"-.");
        text2morseHBasic.put('O',"---");
        text2morseHBasic.put('P',".--.");
        text2morseHBasic.put('Q',"--.-");
        text2morseHBasic.put('R',".-.");
        text2morseHBasic.put('S',"...");
        text2morseHBasic.put('T',"-");
        text2morseHBasic.put('U',"..-");
        text2morseHBasic.put('V',"...-");
        text2morseHBasic.put('W',".--");
        text2morseHBasic.put('X',"-..-");
        text2morseHBasic.put('Y',"-.--");
        text2morseHBasic.put('Z',"--..");
        text2morseHBasic.put('1',".----");
        text2morseHBasic.put('2',"..---");
        text2morseHBasic.put('3',"...--");
        text2morseHBasic.put('4',"....-");
        text2morseHBasic.put('5',".....");
        text2morseHBasic.put('6',"-....");
        text2morseHBasic.put('7',"--...");
        text2morseHBasic.put('8',"---..");
        text2morseHBasic.put('9',"----.");
        text2morseHBasic.put('0',"-----");
        text2morseHBasic.put('.',".-.-.-");

        text2morseH.put('A',".-");
        text2morseH.put('A',".-");
        text2morseH.put('B',"-...");
        text2morseH.put('C',"-.-.");
        text2morseH.put('D',"-..");
        text2morseH.put('E',".");
        text2morseH.put('F',"..-.");
        text2morseH.put('G',"--.");
        text2morseH.put('H',"....");
        text2morseH.put('I',"..");
        text2morseH.put('J',".---");
        text2morseH.put('K',"-.-");
        text2morseH.put('L',".-..");
        text2morseH.put('M',"--");
        text2morseH.put('N',"-.");
        text2morseH.put('O',"---");
        text2morseH.put('P',".--.");
        text2morseH.put('Q',"--.-");
        text2morseH.put('R',".-.");
        text2morseH.put('S',"...");
        text2morseH.put('T',"-");
        text2morseH.put('U',"..-");
        text2morseH.put('V',"...-");
        text2morseH.put('W',".--");
        text2morseH.put('X',"-..-");
        text2morseH.put('Y',"-.--");
        text2morseH.put('Z',"--..");
        text2morseH.put('1',".----");
        text2morseH.put('2',"..---");
        text2morseH.put('3',"...--");
        text2morseH.put('4',"....-");
        text2morseH.put('5',".....");
        text2morseH.put('6',"-....");
        text2morseH.put('7',"--...");
        text2morseH.put('8',"---..");
        text2morseH.put('9',"----.");
        text2morseH.put('0',"-----");
        text2morseH.put('.',".-.-.-");
        text2morseH.put('(',"-.--.");
        text2morseH.put(',',"--..--");
        text2morseH.put('?',"..--..");
        text2morseH.put('\'',".----.");
        text2morseH.put('-',"-....-");
        text2morseH.put('/',"-..-.");
        text2morseH.put(')',"-.--.-");
        text2morseH.put('"',".-..-.");
        text2morseH.put('@',".--.-.");
        text2morseH.put('_',"..--.-");
        text2morseH.put('=',"-...-");
        text2morseH.put('$',"...-..-");
        text2morseH.put('&',".-...");
        text2morseH.put('+',".-.-.");
        // A space encodes as "/", so decoding turns "/" back into a space between words.
        text2morseH.put(' ',"/");

        //Some of these are just approximate
        text2morseH.put('À', ".--\u200a.\u200a-\u200a");
        text2morseH.put('Ä', ".-.-");
        text2morseH.put('Å', ".--.-");
        text2morseH.put('Ą', ".-.-");
        text2morseH.put('Æ', ".-.-");
        text2morseH.put('Ć', "-.-..");
        text2morseH.put('Ç', "-.-..");
        text2morseH.put('Đ', "..-..");
        text2morseH.put('ð', "..--.");
        text2morseH.put('É', "..-..");
        text2morseH.put('È', ".-..-");
        text2morseH.put('Ę', "..-..");
        text2morseH.put('Ĝ', "--.-.");
        text2morseH.put('Ĥ', "----");
        text2morseH.put('Ĵ', ".---.");
        text2morseH.put('Ł', ".-..-");
        text2morseH.put('Ń', "--.--");
        text2morseH.put('Ñ', "--.--");
        text2morseH.put('Ó', "---.");
        text2morseH.put('Ö', "---.");
        text2morseH.put('Ø', "---.");
        text2morseH.put('Ś', "...-...");
        text2morseH.put('Ŝ', "...-.");
        text2morseH.put('Š', "----");
        text2morseH.put('Þ', ".--..");
        text2morseH.put('Ü', "..--");
        text2morseH.put('Ŭ', "..--");
        text2morseH.put('Ź', "--..-.");
        text2morseH.put('Ż', "--..-");



        //reverse mapping of above
        for (Character key : text2morseH.keySet())
        {
            morse2textH.put(text2morseH.get(key),key);
        }

        for (Character key : text2morseHBasic.keySet())
        {
            morse2textHBasic.put(text2morseHBasic.get(key),key);
        }


        // Names keep their angle brackets so they match the tokens text2morseGeneral cuts out.
        // Some codes are also character codes, such as <AA> with Ä's ".-.-" and <BT> with '=''s
        // "-...-". Decoding tries the character table first, so those names never come out of
        // morse2textGeneral.
        prosign2morse.put("<AA>",".-.-"); //new line/paragraph
        prosign2morse.put("<AR>",".-.-."); //end of transmission/page/message
        prosign2morse.put("<AS>",".-..."); //wait
        prosign2morse.put("<BK>","-...-.-"); //Invitation to transmit,end of one thought, change of direction, or separation between major parts of a message.
        prosign2morse.put("<BT>","-...-"); //new paragraph/new line or to separate portions of a message
        prosign2morse.put("<CL>","-.-..-.."); //signing off
        prosign2morse.put("<CT>","-.-.-"); //start of transmission/page/message, KA
        prosign2morse.put("<DO>","-..---");
        prosign2morse.put("<KN>","-.--."); //“go ahead, named station”
        prosign2morse.put("<SK>","...-.-"); //end of contact
        prosign2morse.put("<VA>","...-.-"); //end of contact, SK = VA
        prosign2morse.put("<SN>","...-.");
        prosign2morse.put("<VE>","...-."); //SN = VE
        prosign2morse.put("<SOS>","...---...");

        for (String key : prosign2morse.keySet())
        {
            morse2prosign.put(prosign2morse.get(key),key);
        }

    }





    /**
     * Upper-cases so lookups hit the capital-letter keys, trims, and squeezes each whitespace run,
     * newlines included, to one space: "Hi  there\n" becomes "HI THERE".
     */
    String tidyText(String text)
    {
        text = text.toUpperCase().trim();
        text = text.replaceAll("\\s+"," ");
        text = text.replace("\n"," ");
        return text;
    }


    /**
     * Example: "Hi there" gives ".... .. / - .... . .-. .", with one space after each letter code
     * and "/" for the word gap.
     */
    public String text2morse(String text)
    {
        return text2morseGeneral(text,false);

    }

    String text2morsePro(String text)
    {
        return text2morseGeneral(text,true);

    }



    /**
     * With prosigns set, "<...>" groups are looked up as prosigns. Otherwise every character is
     * its own token.
     */
    String text2morseGeneral(String text, boolean prosigns)
    {
        text = tidyText(text);
        String token;

        //firstly split text per prosigns
        ArrayList<String> tokens = new ArrayList<String>();
        // Each token is one character. With prosigns on, a '<' whose '>' appears within the first
        // five characters takes the whole group instead: "<AA>" has '>' at index 3 and becomes a
        // 4-character token, and "<SOS>" has it at index 4. A '<' without such a '>' stays a
        // single token, finds no entry and is dropped.
        while (text.length() > 0) {
            int length = 1;
            if (prosigns && text.startsWith("<"))
            {

                boolean foot = false;
                int i = 0;
                for (i = 0 ; i < 5 && i < text.length() ; i++){
                    if (text.charAt(i) == '>')
                    {
                        foot = true;
                        break;
                    }
                }
                if (foot) length = i+1;
            }

            token = text.substring(0, length);
            text = text.substring(length, text.length());
            tokens.add(token);
        }


        String morse = "";
        for (int i = 0; i <  tokens.size(); i++) {
            Log.i(TAG, "token " + i + ":" + tokens.get(i));
            // Only the token's first character is looked up. A prosign token starts with '<',
            // which has no character entry, so it falls through to the prosign table. A character
            // in neither table is left out.
            String token2 = text2morseH.get(tokens.get(i).charAt(0));
            if (token2 == null && prosigns) token2 = prosign2morse.get(tokens.get(i));
            if (token2 != null) morse += token2+" ";
        }


        return morse.trim();
    }

    /**
     * '|' becomes '/', every '/' gets a space on each side, whitespace runs shrink to one space,
     * and runs like "/ / /" collapse to one "/". '_' then counts as a dash. Example: "..|__"
     * becomes ".. / --".
     */
    String tidyMorse(String morse)
    {
        morse = morse.trim();
        morse = morse.replace("|", "/");
        morse = morse.replace("/", " / ");
        morse = morse.replaceAll("\\s+", " ");
        morse = morse.replaceAll("(/ )+/", "/");
        morse = morse.trim();
        morse = morse.replace("_", "-");
        return morse;
    }

    /**
     * Returns the share, from 0 to 1, of space-separated codes found in the basic table. "/" is
     * not in it, so word gaps lower the score: ".. / --" scores 2 of 3. Empty input splits into
     * one empty code and scores 0.
     */
    public float evalmorse(List<Character> morsecharsWithSpaces)
    {
        String morse= "";
        for (Character letter : morsecharsWithSpaces)
        {
            morse=morse+letter;
        }
        morse = tidyMorse(morse);

        String[] morsewords = morse.split(" ");

        if (morsewords.length == 0) return 0;
        int corr = 0;

        for (int i = 0; i < morsewords.length; i++) {
            // String.valueOf on a missing entry gives the text "null", which the check below
            // counts as unrecognised.
            String text2 = String.valueOf(morse2textHBasic.get(morsewords[i]));
            if (text2 != null && !text2.equals("") && !text2.equals("null")) corr++;
        }
        // fraction of words recognised as basic characters
        return (float)corr/(float)morsewords.length;

    }

    /**
     * Joins the characters in order and decodes with prosigns on, unlike the String overload.
     */
    public String morse2text(List<Character> morsecharsWithSpaces)
    {
        String morse= "";
        for (Character letter : morsecharsWithSpaces)
        {
            morse=morse+letter;
        }
        return morse2textGeneral(morse, true);
    }


    public String morse2text(String morse)
    {
        return morse2textGeneral(morse, false);
    }

    String morse2textPro (String morse)
    {
        return morse2textGeneral(morse, true);
    }



    //accepts morsecode with words separated by spaces. Individual syllables also separated by spaces
    String morse2textGeneral(String morse, boolean prosigns)
    {

        morse = tidyMorse(morse);


        // Each code becomes one character and "/" becomes a space, so ".. / --" gives "I M".
        String[] morsewords = morse.split(" ");

        String text = "";

        for (int i = 0; i < morsewords.length; i++) {
            // An unknown code becomes "?", or a prosign name such as "<SOS>" when prosigns is set.
            String token = String.valueOf(morse2textH.get(morsewords[i]));
            if (token.equals("null"))
            {
                if (prosigns)  token = morse2prosign.get(morsewords[i]);
                else token = "?";
                if (token == null || token.equals("")) token = "?";
            }
            text = text + token;
        }

        return text;
    }

    /**
     * The test runs on tidied text, so '|' and '_' also count as Morse. A blank string passes as
     * well: convert then decodes it, and the single empty code becomes "?".
     */
    boolean isMorse(String text)
    {
        text = tidyMorse(text);
        if (text.matches("[ /.-]*")) return true; else return false;
    }




    /**
     * "SOS" encodes to "... --- ...", while "... --- ..." decodes to "SOS".
     */
    String convert(String input)
    {
        String ret = "";
        if (isMorse(input)) ret = morse2text(input); else ret = text2morse(input);
        return ret;
    }

    /**
     * With prosigns on in both directions, "<SOS>" encodes to "...---..." and "...---..." decodes
     * back to "<SOS>".
     */
    String convertPro(String input)
    {
        String ret = "";
        if (isMorse(input)) ret = morse2textPro(input); else ret = text2morsePro(input);
        return ret;
    }


    //timings in miliseconds
    public ArrayList<Integer> morse2timings(String morse, int totalwpm)
    {
        return morse2timingsFarnsworth(morse, totalwpm, totalwpm);
    }

    /**
     * Dit and dah lengths follow totalwpm. Letter and word gaps are stretched by
     * totalwpm/effectivewpm. At 20 and 10 this gives dit 60 ms, dah 180, in-letter gap 60, letter
     * gap 3*60*2 = 360 and word gap 7*60*2 = 840.
     */
    public ArrayList<Integer> morse2timingsFarnsworth(String morse, int totalwpm, int effectivewpm)
    {
        float ditTime;
        float dahTime;
        float intraCharGap;
        float shortGap;
        float longGap;

        int ditDahWpm = totalwpm; ////Wpm for dits and dahs
        int effWpm = effectivewpm; ////Effective Wpm including Farnsworth gaps
        float extraFarnsworthGapBetweenWords = (float) 7; //gap between words in dit times

        // Integer division truncates the dit to whole milliseconds: 7 wpm gives 60000/350 = 171. A
        // totalwpm of 0 throws ArithmeticException.
        intraCharGap = 1000*60/(DITS_PER_WORD*ditDahWpm); // dit gap same length as ditlength = 1 dittime
        shortGap = 3*intraCharGap*((float)ditDahWpm/effWpm); //Gap between letters 3 ditimes, multiplied by ratio of fast to slow
        longGap = extraFarnsworthGapBetweenWords*intraCharGap*((float)ditDahWpm/effWpm);
        ditTime = intraCharGap;
        dahTime = 3*intraCharGap;

        ArrayList<Integer> timings = morse2timingsGeneral(morse, ditTime, dahTime, intraCharGap, shortGap, longGap);
        return timings;
    }

    /**
     * Returns durations in ms that alternate tone and silence, starting with a tone. Each '.' or
     * '-' adds its tone and an in-letter gap. A following space swaps that gap for shortGap, and a
     * '/' swaps it for longGap. At 20 wpm, ". / -" gives [60, 420, 180]. Input containing "?"
     * returns null.
     */
    public ArrayList<Integer> morse2timingsGeneral(String morse, float ditTime, float dahTime, float intraCharGap, float shortGap, float longGap) {
        String raw = tidyMorse(morse);
        String clean = raw;

        if (clean.contains("?")) return null;

        clean = clean.replace("/ / /g", "/");

        String letter = "";

        ArrayList<Integer> timingarray = new ArrayList<Integer>();

        for (int i = 0; i < clean.length(); i++) {
            letter = String.valueOf(clean.charAt(i));

            if (letter.equals(".") || letter.equals("-")) {
                if (letter.equals(".")) timingarray.add((int) ditTime); else timingarray.add((int) dahTime);
                timingarray.add((int) intraCharGap);
            } else if (letter.equals(" ")) {
                // A space after '/' is skipped because the '/' already set the word gap. Tidying
                // trims the string, so a space is never at index 0 and i-1 stays in range.
                if (clean.charAt(i-1) != '/') {
                    timingarray.remove(timingarray.size() - 1); ///remove intraCharGap
                    timingarray.add((int) shortGap);
                }
            } else if (letter.equals("/")) {
                timingarray.remove(timingarray.size() - 1); ///remove intraCharGap
                timingarray.add((int) longGap);
            }
        }
        // Drops the final gap so the sequence ends on a tone. Blank Morse gives no timings.
        if (!timingarray.isEmpty()) timingarray.remove(timingarray.size()-1); //remove trailing gap
        return timingarray;
    }
}
