package de.belvivia.encrypter.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvivia.encrypter.tools.CRC;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyFileTest {
    @TempDir
    Path dir;

    @Test
    void keyHoldsSeedAsIdAndNameAndIsCheckedByItsCrc() throws Exception {
        // The seed becomes the key's id.
        byte[] key = KeyFile.create("myKey", 200, 0x1234abcdL, false);
        assertEquals(0x1234abcdL, KeyFile.getKeyFileIdentifier(key));
        assertEquals("myKey", KeyFile.getKeyName(key));
        assertEquals(200 + KeyFile.getKeyStartingPoint(key), key.length);
        assertTrue(KeyFile.isValidKey(key));

        // A changed data byte breaks the CRC check.
        key[100]^=1;
        assertFalse(KeyFile.isValidKey(key));
        // With true the changed data byte still passes, but a change at byte 3 does not.
        assertTrue(KeyFile.isValidKey(key, true));

        key[3]='x';
        assertFalse(KeyFile.isValidKey(key, true));
        // 127 data bytes are refused; 128 are accepted.
        assertThrows(Exception.class, () -> KeyFile.create("small", 127, 1L, false));
    }

    @Test
    void keyFromContentFileKeepsTheContentButItsZeroBytes() throws Exception {
        Path content=dir.resolve("content");
        Files.write(content, new byte[] {5, 0, 7, 0, 9});
        File target=dir.resolve("fromContent").toFile();
        KeyFile.create(target, content.toString());

        byte[] pure=KeyFile.takeAsKey(target).getPureKeyData();
        assertEquals(5, pure.length);
        assertEquals(5, pure[0]);
        assertEquals(7, pure[2]);
        assertEquals(9, pure[4]);
        // Zero bytes are replaced by non-zero ones, and every other byte is kept.
        assertTrue(pure[1]!=0 && pure[3]!=0);
        // A key made from content takes the CRC-32 of its data as id.
        assertEquals(CRC.getCRC_32(pure), KeyFile.getKeyFileIdentifier(target));
    }

    @Test
    void pseudoRandomKeysRepeatWithTheirSeed() throws Exception {
        File a=dir.resolve("a").toFile();
        File b=dir.resolve("b").toFile();
        KeyFile.createPseudoRandomKey(a, 500, 42L);
        KeyFile.createPseudoRandomKey(b, 500, 42L);

        byte[] pure=KeyFile.takeAsKey(a).getPureKeyData();
        assertArrayEquals(pure, KeyFile.takeAsKey(b).getPureKeyData());
        // Pseudo-random keys hold no zero byte.
        for (byte x : pure)
            assertTrue(x!=0);
    }

    @Test
    void takeAsKeyTakesValidKeysOnly() throws Exception {
        File f=dir.resolve("k").toFile();
        KeyFile.create(f, 1500, 99L, false);
        KeyFile kf=KeyFile.takeAsKey(f);
        assertEquals(99L, kf.getId());
        // The size is shown in whole kilobytes: 1500 bytes appear as 1kB.
        assertEquals("k (/ - 1kB)", kf.toString());
        kf.setUsedKeys(496);
        assertEquals("k (/ - 1kB) [1.000]", kf.toString());

        byte[] bytes=Files.readAllBytes(f.toPath());
        // A damaged or foreign file gives null, not an exception.
        bytes[bytes.length/2]^=1;
        Files.write(f.toPath(), bytes);
        assertNull(KeyFile.takeAsKey(f));
        Files.writeString(f.toPath(), "no key at all, just text");
        assertNull(KeyFile.takeAsKey(f));
    }

    @Test
    void entryPointsAreDistinctAndLeaveTheUsedOnesOut() throws Exception {
        byte[] pure=KeyFile.getPureKeyData(KeyFile.create("ep", 5000, 3L, false));
        ArrayList<Integer> used=new ArrayList<>(List.of(1, 2, 3));
        ArrayList<Integer> eps=KeyFile.getDifferentEntryPoints(0.4, pure, 50, used);

        assertEquals(50, new HashSet<>(eps).size());
        for (int ep : eps) {
            assertTrue(ep>=0 && ep<pure.length);
            assertFalse(used.contains(ep));
        }
        // A random value of 1.0 is refused, as is a request when every index is already used.
        assertThrows(Exception.class, () -> KeyFile.getDifferentEntryPoints(1.0, pure, 1));
        ArrayList<Integer> all=new ArrayList<>();
        for (int i=0;i<pure.length;i++)
            all.add(i);
        assertThrows(Exception.class, () -> KeyFile.getDifferentEntryPoints(0.5, pure, 1, all));
    }

    @Test
    void askingForAllEntryPointsGivesEachIndexOnce() throws Exception {
        byte[] pure=KeyFile.getPureKeyData(KeyFile.create("all", 200, 4L, false));
        // Asking for as many entry points as there are bytes gives every index once.
        ArrayList<Integer> eps=KeyFile.getDifferentEntryPoints(0.95, pure, pure.length);

        assertEquals(pure.length, new HashSet<>(eps).size());
        for (int ep : eps)
            assertTrue(ep>=0 && ep<pure.length);
    }

    @Test
    void randomEntryPointsStayBeforeTheLastIndex() throws Exception {
        // with equal bytes the entry point lands on the last index for one timer value in 256
        byte[] pure=new byte[1000];
        java.util.Arrays.fill(pure, (byte) 1);
        for (int i=0;i<3000;i++)
            assertTrue(KeyFile.getDifferentEntryPoints(614/999.0, pure, 1).get(0)<pure.length-1);
    }

    @Test
    void keyThatCouldNotBeReadIsReadAgainLater() throws Exception {
        File f=dir.resolve("later").toFile();
        // This file does not exist yet; the failed read is not kept, so a later getKey reads the
        // file.
        KeyFile kf=new KeyFile(8L, f.getPath(), 0);
        assertThrows(Exception.class, kf::getKey);
        KeyFile.create(f, 200, 8L, false);
        assertArrayEquals(Files.readAllBytes(f.toPath()), kf.getKey());
    }

    @Test
    void diversityCountsEqualBytesAndDistances() {
        // Positions 0 and 1 are equal, so 2 and 50%; the distances are 0, 0, 2 and 251 (bytes
        // taken unsigned), which average to 63.25.
        Double[] d=KeyFile.calculateDiversity(new byte[] {1, 2, 3, 4}, new byte[] {1, 2, 5, (byte) 0xff});
        assertEquals(2.0, d[Key.DIVERSITY_EQUAL_COUNTS]);
        assertEquals(50.0, d[Key.DIVERSITY_RELATIVE_EQUALS]);
        assertEquals((2 + 251) / 4.0, d[Key.DIVERSITY_AVE_DISTANCES]);
    }
}
