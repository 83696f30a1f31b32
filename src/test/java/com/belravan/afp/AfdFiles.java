package com.belravan.afp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.TemporaryFolder;

/**
 * Writes small AFD zips for the tests.
 */
final class AfdFiles {

  /**
   * Entries come as name, content pairs and are written in that order.
   */
  static String write(TemporaryFolder tmp, String... entries) throws IOException {
    File file = tmp.newFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry(entries[i]));
        out.write(entries[i + 1].getBytes("UTF-8"));
        out.closeEntry();
      }
    }
    return file.getPath();
  }

}
