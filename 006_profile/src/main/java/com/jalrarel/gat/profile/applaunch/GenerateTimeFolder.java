/*
 * Creates an output folder under a user-chosen parent, named from a fixed prefix plus the current
 * time, and reports failures on the console and, if asked, in warning boxes. Returns the new
 * folder's path, or null on any failure.
 */
package com.jalrarel.gat.profile.applaunch;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class GenerateTimeFolder {
  /**
   * Public and mutable, so changing it alters the prefix of every folder created afterwards.
   */
  public static String FolderTime = "LaunchTime_out";

  /**
   * newly create dir with current system time
   *
   * @param directoryName: parent path
   */
  public static String createFolderWithCurrentTime(Shell shell, String directoryName,
      boolean showMessage) {
    if (directoryName == null) {
      System.out.println("directory path is null.");
      if (showMessage) {
        MessageBox msg = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
        msg.setMessage("Directory path is null.");
        msg.open();
      }
      return null;
    }
    File file = new File(directoryName);
    if (!file.exists()) {
      System.out.println("directory path does not exit.");
      if (showMessage) {
        MessageBox msg = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
        msg.setMessage("Directory path does not exit.");
        msg.open();
      }
      return null;
    }
    Date now = new Date();
    // The time has one-second resolution, so two calls within the same second produce the same
    // name, and creatDir then reuses the existing folder.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MMdd_HHmmss");
    String strTime = sdf.format(now);
    // The leading separator lets the parent path be concatenated directly, giving parent +
    // separator + LaunchTime_out_ + time.
    String gatLogSaveFolder = File.separator + FolderTime + "_" + strTime;

    if (creatDir(shell, directoryName + gatLogSaveFolder, showMessage)) {
      return directoryName + gatLogSaveFolder;
    }
    return null;
  }

  // create directory
  private static boolean creatDir(Shell shell, String path, boolean showMessage) {
    // mkdirs also creates any missing parents; a path that already exists counts as success.
    File file = new File(path);
    if (file.exists()) {
      System.out.println("directory path do exist.");
    } else if (!file.mkdirs()) {
      if (showMessage) {
        MessageBox msg = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
        msg.setMessage("Create directory failed:\n" + path);
        msg.open();
      }
      System.out.println("Create directory failed:\n" + path);
      return false;
    }
    return true;
  }
}
