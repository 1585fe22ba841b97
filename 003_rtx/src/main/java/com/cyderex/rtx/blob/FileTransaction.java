/*
 * Records the file changes made during a transaction, storing them as relative paths that are
 * resolved through the BLOB service. commit deletes files marked for removal and discards backups,
 * keeping the new content. rollback deletes added files and puts backups back in place of the
 * modified originals. backupFile has to be called before a file is overwritten so that rollback
 * has a copy to restore.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class FileTransaction extends AbstractTransaction {

  /**
   * Relative paths that are deleted only on commit.
   */
  private Set filesToRemove;

  /**
   * Relative paths that are deleted only on rollback.
   */
  private Set addedFiles;

  /**
   * Pairs of original and backup relative paths, kept in insertion order so rollback can process
   * them in reverse.
   */
  private Set modifiedFiles;

  private RTXBLOBService blobService;

  public FileTransaction(String id, RTXManager mgr) throws RTXException {
    super(id);
    blobService = mgr.getBLOBService();
    filesToRemove = new HashSet();
    addedFiles = new HashSet();
    modifiedFiles = new LinkedHashSet();
  }

  /**
   * Null or empty paths are skipped. Deleting the backups makes the changes final, while added
   * files are kept.
   */
  public void commit() throws RTXException {
    Iterator removeIterator = filesToRemove.iterator();
    while (removeIterator.hasNext()) {
      String path = (String) removeIterator.next();
      if (path != null && !path.equals("")) {
        File fileToRemove = blobService.getFile(path);
        if (fileToRemove != null && fileToRemove.exists()) {
          fileToRemove.delete();
        }
      }
    }
    Iterator modifiedIterator = modifiedFiles.iterator();
    while (modifiedIterator.hasNext()) {
      Pair pair = (Pair) modifiedIterator.next();
      String backupPath = (String) pair.second;
      if (backupPath != null && !backupPath.equals("")) {
        File fileToRemove = blobService.getFile(backupPath);
        if (fileToRemove != null && fileToRemove.exists()) {
          fileToRemove.delete();
        }
      }
    }
  }

  public void rollback() {
    // Remove added files and restore modified files
    Iterator addedIterator = addedFiles.iterator();
    while (addedIterator.hasNext()) {
      String path = (String) addedIterator.next();
      if (path != null && !path.equals("")) {
        File fileToRemove = blobService.getFile(path);
        if (fileToRemove != null && fileToRemove.exists()) {
          fileToRemove.delete();
        }
      }
    }
    // Restore newest backups first so the earliest backup of a file is restored last.
    List modifiedList = new ArrayList(modifiedFiles);
    Collections.reverse(modifiedList);
    Iterator modifiedIterator = modifiedList.iterator();
    while (modifiedIterator.hasNext()) {
      Pair pair = (Pair) modifiedIterator.next();
      String path = (String) pair.first;
      String backupPath = (String) pair.second;
      if (path != null && !path.equals("")) {
        // The current version is deleted first so the rename below has a free target.
        File fileToRemove = blobService.getFile(path);
        if (fileToRemove != null && fileToRemove.exists()) {
          fileToRemove.delete();
        }
      }
      if (backupPath != null && !backupPath.equals("")) {
        File backupFile = blobService.getFile(backupPath);
        // Cuts the name at its last dot, which is where getBackupFile added ".bak": "a.pdf.bak"
        // and "a.pdf.bak0" both become "a.pdf".
        String name = backupFile.getName();
        int lastPoint = name.lastIndexOf('.');
        name = name.substring(0, lastPoint);
        File folder = backupFile.getParentFile();
        File restoredFile = new File(folder, name);
        if (backupFile.exists()) {
          backupFile.renameTo(restoredFile);
        }
      }
    }
  }

  public void dispose() {
  }

  public void addFileToRemove(String path) {
    filesToRemove.add(path);
  }

  public void addFilesToRemove(Set paths) {
    filesToRemove.addAll(paths);
  }

  public void addAddedFile(String path) {
    addedFiles.add(path);
  }

  public void addAddedFiles(Set paths) {
    addedFiles.addAll(paths);
  }

  /**
   * Creates a backup file with the same file name but with a '.bak' suffix
   * and records it so it can be restored on rollback.
   */
  public void backupFile(File file) throws RTXException {
    // Missing or zero-length files get no backup, so rollback does not restore them.
    if (file != null && file.exists() && file.length() != 0) {
      try {
        File backupFile = getBackupFile(file);
        FileUtils.copyFile(file, backupFile);
        String path = blobService.getRelativePath(file);
        String backupPath = blobService.getRelativePath(backupFile);
        modifiedFiles.add(new Pair(path, backupPath));
      } catch (Throwable exc) {
        throw new RTXException(
            "Unable to make a backup of the file: '" + file + "'", exc);
      }
    }
  }

  /**
   * Picks the first free name among name.bak, name.bak0, name.bak1 and so on; with a.pdf.bak
   * already present, the result is a.pdf.bak0.
   */
  private File getBackupFile(File file) {
    File folder = file.getParentFile();
    String name = file.getName() + ".bak";
    File backupFile = new File(folder, name);
    String tempName = name;
    int index = 0;
    while (backupFile.exists()) {
      tempName = name + Integer.toString(index);
      backupFile = new File(folder, tempName);
      index++;
    }
    return backupFile;
  }
}
