/*
 * Swing file chooser filter that lets every directory through for navigation and shows any other
 * file only when KeyFile.isValidKey accepts it; the description is fixed at construction.
 */
package de.belvivia.encrypter.tools;

import de.belvivia.encrypter.model.KeyFile;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing folders and key files only.
 */
public class KeyFileFileFilter extends FileFilter {
  private final String description;

  public KeyFileFileFilter(String description) {
    this.description = description;
  }

  @Override
  public boolean accept(File f) {
    return f.isDirectory() || KeyFile.isValidKey(f, true);
  }

  @Override
  public String getDescription() {
    return description;
  }
}
