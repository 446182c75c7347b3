package com.multi.emulator.extract;

import android.os.AsyncTask;

import com.multi.emulator.utility.EmulatorUtils;

import java.io.File;

/**
 * Decodes or extracts an archive on a background thread and reports to the listener from
 * onPostExecute. A result of 0 means success.
 */
public class AsyncFileCopy extends AsyncTask<String, Object, Integer> {

  private final String tag = this.getClass().getSimpleName();
  /**
   * Each task keeps the values of its own doCopy, and finish reads them.
   */
  private String sourcePath;
  private String destPath;
  private boolean isEcm;
  private static boolean copying;
  private CopyListener listener = null;

  public interface CopyListener {
    public void onSuccess(String sourceFile, boolean isEcmFile, String extractedFile);

    public void onError();
  }

  public AsyncFileCopy(CopyListener listener) {
    this.listener = listener;
  }

  /**
   * サブスレッド側の処理
   *
   * @param strings [0] - source path, [1] - parent directory of the destination path.
   * @return 0 on success, otherwise an error code
   */
  public Integer doCopy(String... strings) {

    sourcePath = strings[0];

    if (sourcePath == null) return 1;

    File file = new File(sourcePath);
    // Output goes to a folder named after the source without its extension, e.g. "/x/game.zip"
    // with parent "/out" gives "/out/game".
    String fileName = EmulatorUtils.removeExtension(file.getName());
    isEcm = EmulatorUtils.isEcmFile(sourcePath);
    boolean isZip = EmulatorUtils.isZipFile(sourcePath);

    // For non-ECM input the output directory is created here. For ECM input destPath is the
    // decoded file, so only its parent directory is created.
    if (!isEcm) {
      destPath = strings[1] + "/" + fileName;

      File destDir = new File(destPath);

      if (!destDir.exists()) {
        if (!destDir.mkdirs()) { // make directory
          return 1;
        }
      }
    } else {
      destPath = strings[1] + "/" + fileName;
      new File(strings[1]).mkdirs();
    }

    int result;
    try {
      if (isEcm) {
        // output dir
        result = EmulatorUtils.decodeEcm(strings[0], destPath);
      } else {
        if (isZip) {
          result = EmulatorUtils.unzip(strings[0], destPath, null);
        } else {
          result = EmulatorUtils.extract7z(strings[0], destPath);
        }
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      return 1;
    }
    return result;
  }

  /**
   * True from a task's onPreExecute until its finish, for any task of this process.
   */
  public static boolean isCopying() {
    return copying;
  }

  @Override
  public Integer doInBackground(String... strings) {
    return doCopy(strings);
  }

  /**
   * メインスレッドの UI スレッドから固定的に呼び出されるコールバック
   */
  @Override
  public void onPostExecute(Integer result) {
    finish(result);
  }

  @Override
  public void onPreExecute() {
    copying = true;
  }

  /**
   * Any nonzero code goes to onError, and the code itself is not passed on.
   */
  public void finish(Integer result) {
    copying = false;
    if (result == 0) {
      listener.onSuccess(sourcePath, isEcm, destPath);
    } else {
      listener.onError();
    }
  }
}
