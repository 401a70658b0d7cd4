/*
 * Generates a key file, then searches it for byte sequences of length 3, 4, 5 and so on that occur
 * more than once after the key starting point, writing one report per length beside the key file.
 * Each pass rebuilds results, which maps a pattern's HexTool string to the "i-j" offset pairs
 * where the occurrence at i recurs at j. The passes stop at the first length with no repeats.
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

public class PatternChecker {

    /**
     * Current search length; it starts at 3 and is raised by one after each pass.
     */
    private int patternSize = 3;

    public static void main(String[] args) {
        try {
            new PatternChecker().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    private void execute() throws Exception {
        File f = new File("./16.000-1");
        // f is filled by KeyFile.create before its length is taken, so the buffer below is sized
        // to what create wrote.
        KeyFile.create(f, 16000);
        HashMap<String, ArrayList<String>> results = new HashMap<>();
        byte[] key = new byte[(int)f.length()];
        try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
            bis.read(key);
        }
        int start = KeyFile.getKeyStartingPoint(key);
        do {
            results.clear();
            byte[] pattern = new byte[patternSize];
            byte[] check = new byte[patternSize];
            for(int i = start; i < key.length - patternSize; i++) {
                System.arraycopy(key, i, pattern, 0, patternSize);
                String patternString = HexTool.byteArrayToString(pattern);
                // Patterns already recorded are skipped, so each repeated sequence is listed once
                // with the pairs from its earliest position; e.g. a sequence at 10, 50 and 90
                // yields 10-50 and 10-90 but not 50-90.
                if(!results.containsKey(patternString)) {
                    ArrayList<String> references = new ArrayList<>();
                    for(int j = i + 1; j <= key.length - patternSize; j++) {
                        System.arraycopy(key, j, check, 0, patternSize);
                        if(Arrays.equals(pattern, check)) {
                            references.add(Integer.toString(i) + "-" + Integer.toString(j));
                        }
                    }
                    if(!references.isEmpty() && !results.containsKey(patternString)) {
                        results.put(patternString, references);
                    }
                }
            }
            if(!results.isEmpty()) {
                // One report per length, named after the key file plus the length, e.g.
                // 16.000-1-PatternCheck-3.txt. Each line holds the pattern, the number of pairs
                // padded to 3 places, and then the pairs.
                try(BufferedWriter out = new BufferedWriter(new FileWriter(f.getAbsolutePath() + "-PatternCheck-" + Integer.toString(patternSize) + ".txt"))) {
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
            // A length with no repeats writes no file and ends the loop.
            patternSize++;
        } while(!results.isEmpty());
    }
    
}
