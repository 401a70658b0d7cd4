/*
 * Builds, reads and checks key bundles laid out as an ASCII header (signature prefix, hex
 * identifier, two hex digits for the name length, then the name), followed by the pure key bytes
 * and a four-byte big-endian CRC trailer. The static create methods fill the pure part from a
 * content file or from a seeded or secure random source. They can then pass the result through
 * harmonicallyBalance, which swaps byte values and refreshes the trailer via replacePureKey.
 * Instances wrap one bundle, either held in memory or loaded lazily from its path by getKey, and
 * derive the name, drive, pure length and display text from it. Entry point selection and random
 * file names share static state (random and lastEntryPointAdd), so their results depend on earlier
 * calls.
 */
package de.belvivia.encrypter.model;

import de.belvivia.encrypter.tools.CRC;
import de.belvivia.encrypter.tools.HexTool;
import de.belvivia.encrypter.tools.KeyQualityAssessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

public class KeyFile implements Key {
    /**
     * Length of the fixed header part: the signature prefix followed by the hex identifier; the
     * two name-length digits start right after it.
     */
    public static final int HEADER_LENGTH=KEY_SIGNATURE_PREFIX.length()+KEY_ID_LENGHT;
    /**
     * Size of the CRC trailer at the very end of every bundle, written and read big-endian.
     */
    public static final int CRC_LENGTH=4;
    /**
     * Offset of the first name byte, past the header and its two hex digits for the name length.
     */
    public static final int HEADER_LENGTH_PLUS_NAME_AMOUNT=HEADER_LENGTH+2;
    /**
     * Carried from one getEntryPoint call into the next, so each entry point depends on the key
     * bytes found at the previous one.
     */
    private static int lastEntryPointAdd=0;

    private final long id;
    private final String path;
    private final int length;
    /**
     * Cache for getPureKeyDataLength; it stays null until first asked, after which the key is not
     * reparsed.
     */
    private Integer pureKeyDataLength=null;

    private final String driveLetter;
    private final String keyName;
    /**
     * Shared by create, develope and randomFileName; whichever method runs first decides whether
     * it is a SecureRandom or a time-seeded Random, except that create(String,int,long,boolean)
     * always replaces it with a SecureRandom.
     */
    private static Random random;

    /**
     * Whole bundle including header and CRC; null for a path-based instance until getKey loads it.
     */
    private byte[] key;

    /**
     * Count of pure key bytes already consumed, set through setUsedKeys; only toString reads it.
     */
    private Integer used=null;

    /**
     * Wraps an in-memory bundle with no path; the name is parsed from the bundle header, so key
     * must already carry a valid name field.
     */
    public KeyFile(long id, byte[] key, String driveLetter) {
        this.id=id;
        this.key=key;
        this.driveLetter=driveLetter;
        this.length=key.length;
        this.path=null;
        this.keyName=getKeyName(key);
    }

    public KeyFile(long id, String path, int length) {
        this(id,path,length,null);
    }
    /**
     * The drive is the first character of path and the name is the file name, not the header name;
     * key may be null and is then read on the first getKey call.
     */
    public KeyFile(long id, String path, int length, byte[] key) {
        this.id=id;
        this.path=path;
        this.length=length;
        this.driveLetter=path.substring(0,1);
        this.keyName=new File(path).getName();
        this.key=key;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns null unless dataStart holds at least HEADER_LENGTH bytes, starts with the signature
     * prefix, and the following KEY_ID_LENGHT characters parse as a base-16 long.
     */
    public static Long getKeyFileIdentifier(byte[] dataStart) {
        Long id=null;
        if (dataStart.length>=HEADER_LENGTH) {
            byte[] keyword=new byte[KEY_SIGNATURE_PREFIX.length()];
            System.arraycopy(dataStart, 0, keyword, 0, keyword.length);
            if (new String(keyword).equals(KEY_SIGNATURE_PREFIX)) {
                byte[] idBytes=new byte[KEY_ID_LENGHT];
                System.arraycopy(dataStart, KEY_SIGNATURE_PREFIX.length(), idBytes, 0, KEY_ID_LENGHT);
                try {
                    id=Long.parseLong(new String(idBytes), 16);
                } catch (java.lang.NumberFormatException e) {
                }
            }
        }
        return id;
    }

    /**
     * Reads only the first HEADER_LENGTH bytes of f; an unreadable file or a bad header yields
     * null instead of an exception.
     */
    public static Long getKeyFileIdentifier(File f) {
        Long id;
        try {
            byte[] header=new byte[HEADER_LENGTH];

            try (RandomAccessFile raf=new RandomAccessFile(f, "r")) {
                raf.read(header);
            }
            id=getKeyFileIdentifier(header);
        } catch (Exception ex) {
            id=null;
        }

        return id;
    }

    @Override
    public String toString() {
        // Falls back to 0 if the key cannot be loaded, so building the text does not throw for
        // that reason.
        int pureLength=0;

        try {
            pureLength = this.getPureKeyDataLength();
        } catch (Exception exc) {
        }

        // Size is shown in B up to KB, in whole kB up to MB, else in MB; the bracket part appears
        // only after setUsedKeys and shows pure length minus used, e.g. 5000 pure and 1000 used
        // gives [4.000].
        return this.keyName+" ("+this.driveLetter+" - "+(length<=KB?Integer.toString(length)+"B":(length<=MB?Integer.toString(length/KB)+"kB":Integer.toString(length/KB/KB)+"MB"))+")"+(used!=null?" ["+insertThousandsSeparators(Integer.toString(pureLength-used))+"]":"");
    }

    /**
     * Uses the file's bytes as pure key data; the identifier becomes the CRC of that data and the
     * name is the target file name.
     */
    public static void create(File target, String contentFile) throws Exception {
        File cf=new File(contentFile);

        byte[] content = new byte[(int)cf.length()];
        try (BufferedInputStream in=new BufferedInputStream(new FileInputStream(cf))) {
            in.read(content);
        }
        // Reuses the shared random if one exists, which may be the time-seeded Random made by
        // randomFileName.
        if (random==null)
            random=new SecureRandom();
        // Zero bytes are not allowed in key data
        for (int i=0;i<content.length; i++)
            if (content[i]==0)
                content[i]= (byte) random.nextInt(1,256);

        byte[] key = create(content, target.getName());

        try (BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(target))) {
            bos.write(key);
        }
    }

    /**
     * The identifier is derived from the CRC of data, so equal data gives equal identifiers; the
     * array reserves CRC_LENGTH zero bytes at the end, into which the trailer CRC is written.
     */
    public static byte[] create(byte[] data, String name) {
        long crc = CRC.getCRC_32(data);
        String header = KEY_SIGNATURE_PREFIX +
                HexTool.toTwoHexQuad((int) (crc >> 32 & 0xffffffff)) +
                        HexTool.toTwoHexQuad((int) (crc & 0xffffffff));
        // The name length is written as two hex digits from the byte count of the name, matching
        // what getKeyName parses back.
        header+=HexTool.toHex((byte) name.getBytes().length)+name;
        byte[] headerBytes = header.getBytes();
        byte[] key=new byte[data.length+headerBytes.length+CRC_LENGTH];

        System.arraycopy(headerBytes,0,key,0, headerBytes.length);
        System.arraycopy(data,0,key,headerBytes.length, data.length);

        long crcValue=CRC.getCRC_32(key, CRC_LENGTH);
        HexTool.insertIntBigEndianAt(crcValue,key.length- CRC_LENGTH,key);
        return key;
    }

    public static void create(File target, int length) throws Exception {
        create(target, length, System.currentTimeMillis(),false);
    }

    public static void create(File target, int length, boolean balanced) throws Exception {
        create(target, length, System.currentTimeMillis(),balanced);
    }

    public static void create(File target, int length, long seed, boolean balanced) throws Exception {
        byte[] key = create(target.getName(), length, seed, balanced);

        try (BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(target))) {
            bos.write(key);
        }
    }

    /**
     * Here the identifier in the header is the seed itself. The array gets length bytes after the
     * header, and the last CRC_LENGTH of them hold the CRC, so the pure data has length minus
     * CRC_LENGTH bytes; e.g. length 128 leaves 124.
     */
    public static byte[] create(String name, int length, long seed, boolean balanced) throws Exception {
        if (length<128) {
            throw new Exception("Too small");
        } else {
            // Must be set before develope runs, because develope draws from the shared random.
            random = new SecureRandom();
            String header = KEY_SIGNATURE_PREFIX +
                    HexTool.toTwoHexQuad((int) (seed >> 32 & 0xffffffff)) +
                    HexTool.toTwoHexQuad((int) (seed & 0xffffffff));
            header+=HexTool.toHex((byte) name.getBytes().length)+name;
            byte[] headerBytes = header.getBytes();
            byte[] key = new byte[length+headerBytes.length];
            System.arraycopy(headerBytes,0, key,0, headerBytes.length);

            // Each step writes one byte and feeds the mutated seed into the next step, mixing in
            // secure random values and nanoTime, so the output is not reproducible from the seed.
            for (int inx=headerBytes.length;inx<key.length;inx++) {
                seed = develope(inx, seed, key);
            }

            // The CRC overwrites the last bytes of the key data
            long crcValue = CRC.getCRC_32(key, CRC_LENGTH);
            HexTool.insertIntBigEndianAt(crcValue, key.length- CRC_LENGTH, key);

            if (balanced)
                key = KeyFile.harmonicallyBalance(key, 1.0);

            return key;
        }
    }

    // Writes one key byte derived from the seed and returns the next seed
    private static long develope(int inx, long seed, byte[] key) {
        // Bits 16 to 23 of the seed give the byte; a zero result is replaced by a random value
        // from 1 to 255.
        key[inx]=(byte) ((seed>>16)&0xff);
        key[inx]=key[inx]==0?(byte) random.nextInt(1, 256): key[inx];
        seed^=(seed>>1)+1;
        seed+=random.nextLong();
        seed^=System.nanoTime();
        return seed;
    }

    public static void createPseudoRandomKey(File f, int length, long seed) throws Exception {
        createPseudoRandomKey(f,length,seed,false);
    }

    /**
     * Unbalanced output is fully determined by seed, length and file name, because the zero-byte
     * replacement draws from the same seeded Random; balancing adds nanoTime-seeded swaps, so
     * balanced output is not reproducible.
     */
    public static void createPseudoRandomKey(File f, int length, long seed, boolean balanced) throws Exception {
        byte[] pureKeyData=new byte[length];
        Random random=new Random(seed);
        random.nextBytes(pureKeyData);

        for (int i=0;i<pureKeyData.length;i++)
            if (pureKeyData[i]==0)
                pureKeyData[i]= (byte) random.nextInt(1,256);

        byte[] keyBundle=create(pureKeyData, f.getName());

        if (balanced) {
            keyBundle=harmonicallyBalance(keyBundle, 1.0);
        }

        try (BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(f))) {
            out.write(keyBundle);
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean equ = obj != null && obj instanceof KeyFile;
        if (equ) {
            KeyFile kf=(KeyFile) obj;
            equ = kf.id==this.id;
            equ = equ && ((kf.getPath()==null && this.getPath()==null) || ((kf.getPath()!=null && kf.getPath().equals(this.getPath()))));
            equ = equ && kf.driveLetter.equals(this.driveLetter);
        }

        return equ;
    }

    @Override
    public int hashCode() {
        // Uses only id and path; objects that are equal under equals share both, so their hashes
        // match.
        int hash = 7;
        hash = 83 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 83 * hash + Objects.hashCode(this.path);

        return hash;
    }

    public static boolean isValidKey(byte[] key) {
        return isValidKey(key, false);
    }
    /**
     * The header part is copied first, so key must be at least HEADER_LENGTH bytes long or
     * arraycopy throws. With withoutCrcCheck only the header is judged; otherwise the stored
     * trailer, read big-endian, must also equal the recomputed CRC.
     */
    public static boolean isValidKey(byte[] key, boolean withoutCrcCheck) {
        byte[] keyStart=new byte[HEADER_LENGTH];
        boolean crcOk=true;

        System.arraycopy(key,0, keyStart,0, keyStart.length);

        boolean valid=getKeyFileIdentifier(keyStart)!=null;

        if (!withoutCrcCheck) {
            long crc = CRC.getCRC_32(key, CRC_LENGTH);
            long fileCrc = HexTool.byteToUintBigEndian(key.length - CRC_LENGTH, key);
            crcOk = crc == fileCrc;
        }
        return valid && (crcOk || withoutCrcCheck);
    }

    public static boolean isValidKey(File f) {
        return isValidKey(f, false);
    }

    public static boolean isValidKey(File f, boolean withoutCheck) {
        boolean valid;

        try {
            // Without the CRC check only the header is needed, so only HEADER_LENGTH bytes are
            // read; otherwise the whole file is read.
            byte[] data = new byte[withoutCheck?HEADER_LENGTH:(int) f.length()];

            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.read(data);
            }
            valid = isValidKey(data, withoutCheck);
        } catch (Exception ex) {
            valid=false;
        }
        return valid;
    }

    /**
     * Recomputes the CRC from the bundle rather than reading the stored trailer; returns -1 if the
     * key cannot be loaded.
     */
    public int getCrcValue() {
        int crc=-1;

        try {
            crc = (int) CRC.getCRC_32(this.getKey(), CRC_LENGTH);
        } catch (Exception e) {}
        return crc;
    }

    /**
     * Reads the two hex digits after HEADER_LENGTH as the name length, then takes that many bytes
     * as the name.
     */
    public static String getKeyName(byte[] key) {
        byte[] amountBytes=new byte[2];
        System.arraycopy(key, HEADER_LENGTH,amountBytes,0, amountBytes.length);
        byte nameLength=HexTool.parseHex(new String(amountBytes));

        byte[] nameBytes=new byte[nameLength];
        System.arraycopy(key, HEADER_LENGTH_PLUS_NAME_AMOUNT,nameBytes,0, nameBytes.length);

        return new String(nameBytes);
    }

    /**
     * pureKey is copied in at the pure data offset and must fit before the trailer; the CRC is
     * then recomputed so the bundle passes isValidKey again.
     */
    public static void replacePureKey(byte[] key, byte[] pureKey) {
        int stInx=getKeyStartingPoint(key);
        System.arraycopy(pureKey,0,key,stInx,pureKey.length);
        long crc = CRC.getCRC_32(key, CRC_LENGTH);
        HexTool.insertIntBigEndianAt(crc, key.length- CRC_LENGTH, key);
    }

    /**
     * Pure data is everything between the name and the CRC trailer. Example: a 1000-byte bundle
     * with a 2-byte name yields 1000 - (HEADER_LENGTH + 4) - 4 bytes.
     */
    public static byte[] getPureKeyData(byte[] key) {
        byte[] amountBytes=new byte[2];
        System.arraycopy(key, HEADER_LENGTH,amountBytes,0, amountBytes.length);
        byte nameLength=HexTool.parseHex(new String(amountBytes));

        int hLength=HEADER_LENGTH_PLUS_NAME_AMOUNT+nameLength;
        byte[] pureKey=new byte[key.length-hLength-CRC_LENGTH];
        System.arraycopy(key,hLength,pureKey,0,pureKey.length);
        return pureKey;
    }
    public byte[] getPureKeyData() throws Exception {
        return getPureKeyData(getKey());
    }

    public int getPureKeyDataLength() throws Exception {
        if (pureKeyDataLength==null)
            pureKeyDataLength=getPureKeyData().length;
        return pureKeyDataLength;
    }

    /**
     * Reads length bytes of pure data starting at start and wraps to index 0 at the end; start
     * must lie inside the pure data. Example: pure length 10, start 8 and length 4 give indexes 8,
     * 9, 0, 1.
     */
    public static byte[] provideKeyPart(byte[] key, int start, int length) {
        byte[] pure=KeyFile.getPureKeyData(key);
        byte[] part=new byte[length];
        int pos=start;

        for (int i=0;i<length;i++) {
            part[i]=pure[pos];
            pos++;
            if (pos==pure.length)
                pos=0;
        }
        return part;
    }

    /**
     * Same offset arithmetic as getPureKeyData: the header, two name-length digits, then the name.
     */
    public static int getKeyStartingPoint(byte[] key) {
        byte[] amountBytes = new byte[2];
        System.arraycopy(key, HEADER_LENGTH, amountBytes, 0, amountBytes.length);
        byte nameLength = HexTool.parseHex(new String(amountBytes));
        return HEADER_LENGTH_PLUS_NAME_AMOUNT + nameLength;
    }

    /**
     * Reads the whole file at path once and keeps it, so later calls return the cached bytes even
     * if the file changes; path must be set when no key was given.
     */
    public byte[] getKey() throws Exception {
        if (key==null) {
            File f=new File(this.getPath());
            byte[] fileKey=new byte[(int)f.length()];
            try (BufferedInputStream in=new BufferedInputStream(new FileInputStream(f))) {
                in.read(fileKey);
            }
            key=fileKey;
        }
        return key;
    }

    public boolean hasKey() {
        return key!=null;
    }

    /**
     * Builds length hex digits: c from 10 upward maps to 'A' to 'F' via c+55 and lower values map
     * to '0' to '9' via c+48, then everything is lowercased; e.g. 11 becomes 'b'.
     */
    public static String randomFileName(int length) {
        if (random==null)
            random=new Random(System.currentTimeMillis());

        String s="";

        for (int i=0;i<length;i++) {
            int c=random.nextInt(16);
            s+=((char) (c>=10?c+55:c+48));
        }

        return s.toLowerCase();
    }

    public String getDrive() {
        return driveLetter;
    }

    // Combines the random factor, the previous key word and timer noise into an index into the key
    private static int getEntryPoint(double f, byte[] key) {
        int n=key.length;
        // Scales f over the key length, then adds the carried value and the low byte of nanoTime.
        int entryPoint=(int) ((n-1)*f)+lastEntryPointAdd+HexTool.byteToInt((byte) System.nanoTime());

        // Out-of-range values wrap modulo n, and n-1 steps back to n-2, so after this branch the
        // point is at most n-2. Example: n 100, f 0.5, carry 40 and timer byte 10 give 49+40+10 =
        // 99, 99 % 100 = 99, which becomes 98.
        if (entryPoint>=n-1) {
            entryPoint%=n;
            entryPoint=entryPoint==n-1?entryPoint-1:entryPoint;
        }
        // The value taken from key at the chosen point becomes the carry for the next call.
        lastEntryPointAdd=HexTool.byteToWordLittleEndian(entryPoint,key);
        return entryPoint;
    }

    /**
     * Throws unless count positions remain after excluding existing and f lies in [0,1). When
     * count exceeds 5 percent of the key length, the points run consecutively from the first entry
     * point plus one and wrap to 0; otherwise each point is a fresh getEntryPoint result and
     * repeats are rejected. Example: with a 1000-byte key, count 60 runs linear and count 50 runs
     * random. Positions in existing are skipped in both modes.
     */
    public static ArrayList<Integer> getDifferentEntryPoints(double f, byte[] key, int count, ArrayList<Integer> existing) throws Exception {
        if (key.length-(existing!=null?existing.size():0)<count)
            throw new Exception("Not enough entry points available.");
        if ((f<0) || (f>=1))
            throw new Exception("Random factor out of range.");

        boolean linear=(double)count/key.length>0.05;
        ArrayList<Integer> entryPoints=new ArrayList<>();
        // Only seeds the linear run; in random mode this point is discarded, but the call still
        // updates the carry.
        int ep=getEntryPoint(f,key);

        while (entryPoints.size()<count) {
            ep=linear?ep+1:getEntryPoint(f,key);
            ep=ep>=key.length?0:ep;
            if (linear || !entryPoints.contains(ep))
                if (existing==null || !existing.contains(ep))
                    entryPoints.add(ep);
        }

        return entryPoints;
    }

    public static ArrayList<Integer> getDifferentEntryPoints(double f, byte[] key, int count) throws Exception {
        return getDifferentEntryPoints(f, key, count, null);
    }

    /**
     * Checks the identifier from the first KEY_HEADER_LENGTH bytes before reading the whole file,
     * then accepts the file only if the CRC matches; any failure returns null.
     */
    public static KeyFile takeAsKey(File f) {
        KeyFile keyFile=null;
        byte[] buffer=new byte[KEY_HEADER_LENGTH];
        try {
            try (var bis = new BufferedInputStream(new FileInputStream(f))) {
                bis.read(buffer);
            }

            Long fileId = KeyFile.getKeyFileIdentifier(buffer);
            if (fileId != null) {
                int length = (int) f.length();
                byte[] key = new byte[length];

                try (var bis = new BufferedInputStream(new FileInputStream(f))) {
                    bis.read(key);
                }
                if (KeyFile.isValidKey(key)) {
                    // The instance keeps the loaded bytes, so getKey will not read the file again.
                    keyFile = new KeyFile(fileId, f.getAbsolutePath(), length, key);
                }
            }
        } catch (Exception e) {
        }
        return keyFile;
    }

    public void setUsedKeys(Integer used) {
        this.used=used;
    }

    /**
     * Walks the digits from the right and puts a dot before every third one except at the start;
     * e.g. 1234567 becomes 1.234.567.
     */
    public static String insertThousandsSeparators(String str) {
        String cstr="";
        int count=0;

        for (int i=str.length()-1;i>=0;i--) {
            count++;
            cstr=str.charAt(i)+cstr;
            if (count%3==0 && i>0) {
                cstr="."+cstr;
            }
        }
        return cstr;
    }

    // Evens out byte value frequencies until the quality scattering reaches the given limit
    public static byte[] harmonicallyBalance(byte[] orgKey, double scat) {
        // Works on a clone, so the caller's array keeps its contents.
        byte[] keyBundle=orgKey.clone();
        byte[] bundle=KeyFile.getPureKeyData(keyBundle);
        KeyQualityAssessor kqa=new KeyQualityAssessor();
        Double[] quality=null;
        int[] frequencies=new int[256];
        int[] minMaxIndexes=new int[2];
        boolean exchanged;

        // Each round moves the most frequent byte value toward the least frequent one and rewrites
        // the bundle with a fresh CRC. The loop ends once no swap happens or the second value from
        // determineQuality reaches scat.
        do {
            KeyFile.determineFrequencies(bundle,frequencies);
            KeyFile.determineMinMaxIndexes(frequencies,minMaxIndexes);
            exchanged=KeyFile.exchange(minMaxIndexes,frequencies,bundle);
            KeyFile.replacePureKey(keyBundle,bundle);
            quality=kqa.determineQuality(keyBundle);
        } while (exchanged && (quality[1]<scat));

        return keyBundle;
    }

    /**
     * Counts occurrences of each unsigned byte value in bundle, clearing the array first because
     * it is reused across rounds.
     */
    private static void determineFrequencies(byte[] bundle, int[] frequencies) {
        for (int i = 0; i< frequencies.length; i++)
            frequencies[i]=0;

        for (int i = 0; i<bundle.length; i++) {
            int inx = HexTool.byteToInt(bundle[i]);
            frequencies[inx]++;
        }
    }

    /**
     * Index 0 is skipped because key data holds no zero bytes; ties keep the lowest value because
     * the comparisons are strict.
     */
    private static void determineMinMaxIndexes(int[] frequencies, int[] minMaxIndexes) {
        int min=Integer.MAX_VALUE;
        int max=0;

        for (int i=1;i<frequencies.length;i++) {
            if (frequencies[i]<min) {
                min=frequencies[i];
                minMaxIndexes[0]=i;
            }
            if (frequencies[i]>max) {
                max=frequencies[i];
                minMaxIndexes[1]=i;
            }
        }
    }

    /**
     * Replaces half the frequency gap of high bytes with the low value at random positions.
     * Example: if high occurs 20 times and low 12, 4 are replaced and both end at 16. A gap below
     * 2 gives no swaps, which ends the balancing loop.
     */
    private static boolean exchange (int[] minMaxIndexes, int[] frequencies, byte[] bundle) {
        boolean exchanged=false;
        Random random=new Random(System.nanoTime());
        int amount=(frequencies[minMaxIndexes[1]]-frequencies[minMaxIndexes[0]])/2;
        byte high = (byte) minMaxIndexes[1];
        byte low = (byte) minMaxIndexes[0];

        for (int j=0;j<amount;j++) {
            int inx=(int) (random.nextDouble(1)*bundle.length);
            // Scans forward with wrap-around to the next high byte; since at most half of them are
            // replaced, one always remains to be found.
            while (bundle[inx]!=high) {
                inx++;
                inx = inx == bundle.length ? 0 : inx;
            }
            bundle[inx]=low;
            exchanged=true;
        }
        return exchanged;
    }

    /**
     * Compares both arrays position by position over the length of pData_1, so pData_2 must be at
     * least as long. Returns the count of equal bytes, the percentage of differing positions and
     * the mean absolute difference of unsigned values. Example: 1,2,3 against 1,5,3 gives 2 equal,
     * 33.3 percent and 1.0. An empty pData_1 gives NaN for the last two.
     */
    public static Double[] calculateDiversity(byte[] pData_1, byte[] pData_2) {
        int i, dists, equCount;
        double aveDist;

        equCount = dists = 0;

        for (i = 0; i < pData_1.length; i++) {
            if (pData_1[i] == pData_2[i]) equCount++;
            dists += Math.abs(HexTool.byteToInt(pData_1[i])
                    - HexTool.byteToInt(pData_2[i]));
        }
        aveDist = (double) dists / pData_1.length;
        Double[] results = new Double[3];
        results[DIVERSITY_EQUAL_COUNTS] = (double) equCount;
        results[DIVERSITY_RELATIVE_EQUALS] = (1.0 - (double) equCount / pData_1.length) * 100.0;
        results[DIVERSITY_AVE_DISTANCES] = aveDist;

        return results;
    }
}
