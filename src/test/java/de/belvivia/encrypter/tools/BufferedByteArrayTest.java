package de.belvivia.encrypter.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BufferedByteArrayTest {
  @TempDir
  Path dir;

  @Test
  void readsAFileInBlocksOfItsBuffer() throws Exception {
    byte[] content = new byte[100];
    for (int i = 0; i < content.length; i++) {
      content[i] = (byte) i;
    }
    Path f = Files.write(dir.resolve("data"), content);
    // A 32-byte buffer splits the 100 bytes into blocks at 0, 32, 64 and 96.
    BufferedByteArray bba = new BufferedByteArray(f.toFile(), 32);
    assertEquals(100, bba.size());
    // Reading backwards makes every block boundary load an earlier block.
    for (int i = 99; i >= 0; i--) {
      assertEquals(content[i], bba.getByteAt(i));
    }

    // ranges starting inside a block, crossing one or more blocks, up to the end
    int[][] ranges = {{10, 30}, {64, 36}, {0, 64}, {40, 50}, {5, 90}, {0, 100}, {33, 2}};
    for (int[] r : ranges) {
      // Target offset 3 checks that the destination offset is honoured.
      byte[] target = new byte[r[1] + 3];
      bba.arrayCopy(r[0], target, 3, r[1]);
      assertArrayEquals(Arrays.copyOfRange(content, r[0], r[0] + r[1]), Arrays.copyOfRange(target, 3, target.length), r[0] + "+" + r[1]);
    }

    assertEquals("Index out of range.", assertThrows(Exception.class, () -> bba.getByteAt(100)).getMessage());
    String boundary = "Boundary violation at one of the involved byte arrays.";
    // 90 + 11 runs past the 100 bytes; 5 + 6 runs past the 10-byte target.
    assertEquals(boundary, assertThrows(Exception.class, () -> bba.arrayCopy(90, new byte[20], 0, 11)).getMessage());
    assertEquals(boundary, assertThrows(Exception.class, () -> bba.arrayCopy(0, new byte[10], 5, 6)).getMessage());
    // A buffer of 31 bytes is refused.
    assertThrows(Exception.class, () -> new BufferedByteArray(f.toFile(), 31));
    bba.close();
    // Close must release the file; /proc/self/fd is read to check this, which works on Linux only.
    assertFalse(isOpen(f));
  }

  // Whether this process holds the file open (Linux)
  private static boolean isOpen(Path f) throws Exception {
    try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
      return fds.anyMatch(fd -> {
        try {
          return Files.readSymbolicLink(fd).equals(f);
        } catch (Exception e) {
          return false;
        }
      });
    }
  }
}
