package com.belravan.afp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static final String INFO = "title: Trip notes\nauthor: Ann\nowner: Bob\nguid: g-1\nafdversion: 2.0\ninfoversion: 1.1\n"
      + "pagestart: 0.2189.0.0.0\npagestop: 2189.0.0.7\ncurrentcopy: 3\ntotalcopies: 10\ncolor: blue\n";
  static final String DOC = "<document><page basepath=\"page0\" areasfile_ref=\"a.xml\" gfxfile_ref=\"g.xml\""
      + " width=\"800\" height=\"1133\" haspattern=\"1\" hidden=\"0\"/></document>";

  @Test
  public void readsMainInfo() throws IOException {
    Document doc = new Document(AfdFiles.write(tmp, "main.info", INFO));
    assertEquals("Trip notes", doc.getTitle());
    assertEquals("Ann", doc.getAuthor());
    assertEquals("Bob", doc.getOwner());
    assertEquals("g-1", doc.getGUID());
    assertEquals("2.0", doc.getAFDVersion());
    assertEquals("1.1", doc.getInfoVersion());
    assertEquals("0.2189.0.0.0", doc.getPageStart().toString());
    assertEquals("0.2189.0.0.7", doc.getPageStop().toString());
    assertEquals(3, doc.getCurrentCopy());
    assertEquals(10, doc.getTotalCopies());
    assertEquals("blue", doc.getCustomParam("color"));
    // no main.sync
    assertFalse(doc.isPartial());
    assertEquals(-1, doc.getSyncStartTime());
    doc.close();
  }

  @Test
  public void missingTitleAndGuidFallBack() throws IOException {
    Document doc = new Document(AfdFiles.write(tmp, "main.info", "title:\nauthor: Ann\n"), "rw");
    assertEquals("Belravan Recordings", doc.getTitle());
    assertEquals("com.belravan.paperreplay.PaperReplay", doc.getGUID());
  }

  @Test
  public void badModeAndMissingFileAreRefused() throws IOException {
    String path = AfdFiles.write(tmp, "main.info", INFO);
    assertThrows(IllegalArgumentException.class, () -> new Document(path, "x"));
    assertThrows(UnsupportedOperationException.class, () -> new Document(path + ".none"));
  }

  @Test
  public void readsSyncTimes() throws IOException {
    Document doc = new Document(AfdFiles.write(tmp, "main.sync", "params: notes\nstarttime: 1000\nendtime: 5000\n"));
    assertEquals(1000, doc.getSyncStartTime());
    assertEquals(5000, doc.getSyncEndTime());
    assertFalse(doc.isPartial());

    doc = new Document(AfdFiles.write(tmp, "main.sync", "starttime: 1000\n"));
    assertEquals(-1, doc.getSyncEndTime());
    assertTrue(doc.isPartial());
  }

  @Test
  public void listsAudioEntries() throws IOException {
    Document doc = new Document(AfdFiles.write(tmp, "audio/a.aac", "12345", "audio/x/b.aac", "1234567", "audio/c.txt", "123",
        "main.info", INFO));
    List<String> names = new ArrayList<String>();
    for (ZipEntry e : doc.getAudioFileEntries()) {
      names.add(e.getName());
    }
    assertEquals("[audio/a.aac, audio/x/b.aac]", names.toString());
    assertEquals(12, doc.getTotalAudioSize());
  }

  @Test
  public void accessesEntries() throws IOException {
    Document doc = new Document(AfdFiles.write(tmp, "main.info", INFO, "dir/file.txt", "inside"));
    assertTrue(doc.getEntryAsStream("main.info") != null);
    assertNull(doc.getEntryAsStream("nope"));
    assertThrows(IOException.class, () -> doc.getInputStream("nope"));

    AnotoFile file = doc.createFile("dir/file.txt");
    assertEquals("inside", new BufferedReader(new InputStreamReader(file.openInputStream())).readLine());
  }

  @Test
  public void absentPathsGiveNamedPlaceholders() throws IOException {
    Document doc = new Document(AfdFiles.write(tmp, "main.info", INFO, "dir/file.txt", "inside"));
    assertEquals("missing.txt", doc.createFile("missing.txt").getName());
    assertThrows(IOException.class, () -> doc.createFile("nodir/x").openInputStream());
  }

  @Test
  public void opensFromZipFile() throws IOException {
    Document doc = new Document(new ZipFile(AfdFiles.write(tmp, "main.info", INFO, "main.document", DOC)));
    assertEquals("Trip notes", doc.getTitle());
    assertEquals(1, doc.getPageTemplateCount());
    assertFalse(doc.isPartial());
    assertEquals(-1, doc.getSyncStartTime());
  }

  @Test
  public void saveAndCloseClosesTheZip() throws IOException {
    Document doc = new Document(AfdFiles.write(tmp, "main.info", INFO, "main.document", DOC));
    doc.saveAndClose();
    assertThrows(IllegalStateException.class, () -> doc.getZipEntry("main.info"));
  }

}
