/*
 * Compares pairs of test key files and reports byte sequences of the first key that also appear in
 * the second, reading both from their key starting points. main runs execute for every pair of
 * indices 0 to 19 with the lower index first, which makes 190 pairs. Each call starts again at
 * length 3 and grows the length by one per pass until a pass finds no shared sequence. Every pass
 * with matches writes its own report file.
 */
package de.belvivia.encrypter.examples;

import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.tools.HexTool;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class PatternCompare {

    /**
     * Prefix of the numbered key files, with Windows separators; index 0 gives TestKey_0.
     */
    private final String SOURCE = ".\\Tests\\PatternCompare\\TestKey_";
    private final int START_PATTERN_SIZE = 3;
    
    /**
     * Reset to START_PATTERN_SIZE at the start of every execute, because the same instance serves
     * all pairs.
     */
    private int patternSize;

    public static void main(String[] args) {
        try {
            PatternCompare pc = new PatternCompare();
            // Pairs are unordered: i1 starts above i0, so e.g. 0 and 1 are compared once and a
            // file is never compared with itself. An exception stops all remaining pairs, since
            // the try wraps both loops.
            for(int i0 = 0; i0 < 20; i0++) {
                for(int i1 = i0 + 1; i1 < 20; i1++) {
                    pc.execute(i0, i1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    /**
     * Reads key i0 as the searched source and key i1 as the comparison file. For each length it
     * maps every distinct pattern of the source to the "i-j" pairs where it sits at i in the
     * source and at j in the other key.
     */
    private void execute(int i0, int i1) throws Exception {
        patternSize = START_PATTERN_SIZE;
        HashMap<String, ArrayList<String>> results = new HashMap<>();
        File fSource = new File(SOURCE + Integer.toString(i0));
        byte[] key = new byte[(int)fSource.length()];
        try(BufferedInputStream bis0 = new BufferedInputStream(new FileInputStream(fSource))) {
            bis0.read(key);
        }
        File f = new File(SOURCE + Integer.toString(i1));
        byte[] keyComp = new byte[(int)f.length()];
        try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
            bis.read(keyComp);
        }
        int startKey = KeyFile.getKeyStartingPoint(key);
        int startKeyComp = KeyFile.getKeyStartingPoint(keyComp);
        do {
            results.clear();
            byte[] pattern = new byte[patternSize];
            byte[] check = new byte[patternSize];
            for(int i = startKey; i <= key.length - patternSize; i++) {
                System.arraycopy(key, i, pattern, 0, patternSize);
                String patternString = HexTool.byteArrayToString(pattern);
                // Only the first source position of a pattern gets its matches listed; e.g. a
                // sequence at 5 and 40 in the source and at 12 in the other key gives just 5-12.
                if(!results.containsKey(patternString)) {
                    ArrayList<String> references = new ArrayList<>();
                    for(int j = startKeyComp; j <= keyComp.length - patternSize; j++) {
                        System.arraycopy(keyComp, j, check, 0, patternSize);
                        if(Arrays.equals(pattern, check)) {
                            references.add(Integer.toString(i) + "-" + Integer.toString(j));
                        }
                    }
                    if(!references.isEmpty()) {
                        results.put(patternString, references);
                    }
                }
            }
            if(!results.isEmpty()) {
                // The report name joins the second key's path, the first key's name and the
                // length, e.g. TestKey_1-TestKey_0-PatternCompare-3.txt in the second key's
                // folder. Each line holds the pattern, the match count padded to 3 places, and
                // then the pairs.
                try(BufferedWriter out = new BufferedWriter(new FileWriter(f.getAbsolutePath() + "-" + fSource.getName() + "-PatternCompare-" + Integer.toString(patternSize) + ".txt"))) {
                    for(String p : results.keySet()) {
                        ArrayList<String> refs = results.get(p);
                        out.write(p + ": " + HexTool.fillLeadingPositions(Integer.toString(refs.size()), 3, ' '));
                        out.write("  ");
                        for(String s : refs) {
                            out.write(s + "; ");
                        }
                        out.write("\r\n");
                    }
                }
            }
            // The loop ends after the first length without shared sequences, and that length
            // writes no file.
            patternSize++;
        } while(!results.isEmpty());
    }

}
