/*
 * Lets the user run an AsyncFileCopy on the file path passed in the "FILE" extra, copying it into
 * a destination folder checked for write access, and registers the ROM files it yields with
 * StoragePathManager. onCreate reads the source and picks a default destination. A tap on the
 * select button starts the task with the source and destination. The task's onSuccess or onError
 * callback updates the notification, progress bar, title and result dialog. The static extracting
 * flag is set when a task starts and cleared by either callback, and it blocks another start, the
 * folder chooser and finish while set. newFileAdded goes back to the caller through the result
 * intent in finish.
 */
package com.multi.emulator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.multi.emulator.ads.AdState;
import com.multi.emulator.ads.NativeAdManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.extract.AsyncFileCopy;
import com.multi.emulator.extract.FileChooserDialog;
import com.multi.emulator.utility.EmulatorUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import me.drakeet.support.toast.ToastCompat;

public class FileDecActivity extends AppCompatActivity
    implements View.OnClickListener, AsyncFileCopy.CopyListener {

  /**
   * Files found by the last successful run, read by showResult; onSuccess replaces it with a new
   * list before collectRoms appends to it, so results of an earlier run never mix in.
   */
  private static volatile ArrayList<File> extractedFiles;
  /**
   * Static so it outlives a destroyed instance; set in startExtraction and cleared only by onError
   * or onSuccess, and restored by onRestoreInstanceState.
   */
  private static volatile boolean extracting;
  /**
   * Static view reference; onDestroy sets it to null, and setTitleResId skips the update while it
   * is null.
   */
  private static volatile TextView titleView;
  private static volatile SmoothProgressBar progressBar;
  /**
   * Reset to false on each onCreate and set once any ROM is registered; finish reports it to the
   * caller as NEW_FILE_ADDED.
   */
  private static volatile boolean newFileAdded;
  private final String TAG = FileDecActivity.class.getSimpleName();
  private final String IN_PROGRESS_KEY = "IN_PROGRESS";
  private final String EXTRACT_DEST_DIR_KEY = "EXTRACT_DEST_DIR";
  private StoragePathManager storagePathManager;
  private AsyncFileCopy unzipTask;
  private String filePath;
  private AlertDialog readmeDialog;
  private AlertDialog resultDialog;
  private NativeAdManager adView;
  private Handler handler;
  private CoreSettings fileChecker;
  private boolean adLoaded;
  private NotificationManager notificationManager;
  /**
   * Folder the task writes into; starts from prepareDestDir, is replaced only by a chooser pick
   * that passed the write test, and survives recreation through the saved state.
   */
  private String extractDestDir;
  private Dialog pathChooserDialog;

  /**
   * Looks only at the direct children of dataDir, without descending into subfolders, and adds
   * each that the checker accepts as a ROM path or that is a 7z, zip, rar or ecm file;
   * extractedFiles must already exist. Adds nothing for a non-directory and always returns an
   * empty string.
   */
  private String collectRoms(File dataDir) {
    if (!dataDir.isDirectory()) {
      return "";
    }

    File[] files = dataDir.listFiles();
    // listFiles gives null when the folder cannot be read, so nothing is added then.
    if (files == null) {
      return "";
    }

    for (File file : files) {
      String filePath = file.getAbsolutePath();
      if (fileChecker.isRomPath(filePath, true) || EmulatorUtils.is7zFile(filePath) || EmulatorUtils.isZipFile(filePath) || EmulatorUtils.isRarFile(filePath) || EmulatorUtils.isEcmFile(filePath)) {
        extractedFiles.add(file);
      }
    }

    return "";
  }

  private void setTitleResId(int resId) {
    if (titleView == null) {
      return;
    }

    titleView.setText(resId);
  }

  /**
   * The task receives the argument as its source, while the notification text uses the name taken
   * from the filePath field; onClick passes that same field.
   */
  private void startExtraction(String file) {
    if (extracting) {
      String message = getString(R.string.string_unzip_waiting_message);
      ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    String notificationText = getString(R.string.string_unzip_message_for_notification);
    File srcFile = new File(filePath);
    notificationText += srcFile.getName();
    showExtractNotification(notificationText);

    // Set before the task runs so a second tap on the select button during the run gets the
    // waiting toast instead of another task.
    extracting = true;
    unzipTask = new AsyncFileCopy(this);
    // The task takes the source path first and the destination folder second.
    String[] param = new String[2];
    param[0] = file;
    param[1] = extractDestDir;
    unzipTask.execute(param);
    showProgress();
    updateAd();
  }

  /**
   * Loads a native ad into the ads area unless the status is NOT_NEED or WARNING or the layout
   * lacks that area; each load makes a new NativeAdManager in adView.
   */
  @SuppressWarnings({"deprecation", "ConstantConditions"})
  private void updateAd() {
    AdState.Status adStatus = storagePathManager.getAdStatus();
    if (adStatus == AdState.Status.NOT_NEED) {
      return;
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.linearLayout_ads_area);
    if (adLayout == null) {
      return;
    }

    if (adStatus == AdState.Status.WARNING) {
      return;
    }

    adView = new NativeAdManager(this, adLayout, 2, getString(R.string.admob_native_advance_id));
    adView.load();
  }

  /**
   * Cancels this app's earlier notifications and reuses id 1, so only the latest status is shown;
   * tapping it opens TopActivity with the same FILE extra.
   */
  private void showExtractNotification(String message) {
    cancelNotifications();
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // On Android 8 and later the channel must exist before notify, and its id must match the one
    // given to the builder below.
    createNotificationChannel();
    // Creates an explicit intent for an Activity in your app
    Intent resultIntent = new Intent(getApplicationContext(), TopActivity.class);
    resultIntent.setAction(Intent.ACTION_MAIN);
    resultIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    resultIntent.putExtra("FILE", filePath);
    // FLAG_CANCEL_CURRENT drops any earlier pending intent of this request code, so the FILE extra
    // is always the current one.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this, "notification_channel_file_extracting");
    builder.setContentIntent(pendingIntent);
    builder.setTicker(message);
    // From Lollipop on, a separate small icon is used with the launcher bitmap as the large icon;
    // older versions use the launcher icon as the small one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setSmallIcon(R.drawable.ic_games);

      Resources resources = getResources();
      Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher);
      builder.setLargeIcon(bitmap);
    }
    else {
      builder.setSmallIcon(R.drawable.ic_launcher);
    }

    builder.setContentTitle("Multi Emulator ");
    builder.setContentText(message);
    builder.setWhen(System.currentTimeMillis());
    try {
      notificationManager.notify(1, builder.build());
    }
    catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  /**
   * Tests the source's parent folder by creating testDirGen in it. For /sdcard/roms/game.zip it
   * returns /sdcard/roms if that works, else ExtractFiles under external storage, which is not
   * tested here. mkdirs also returns false when testDirGen already exists, which likewise picks
   * the fallback.
   */
  private String prepareDestDir(String srcFile) {
    String destDir = EmulatorUtils.getParentPath(srcFile);
    File testDir = new File(destDir + "/testDirGen");
    if (!testDir.mkdirs()) {
      destDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExtractFiles";
    }
    else {
      // Removes the test folder so the check leaves nothing behind.
      EmulatorUtils.deleteRecursive(testDir);
    }

    return destDir;
  }

  private void setupToolbar() {
    Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.string_unzip_title);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  private void bindViews() {
    Button button = (Button) findViewById(R.id.button_user_select);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (Button) findViewById(R.id.button_user_readme);
    if (button != null) {
      button.setOnClickListener(this);
    }

    ImageButton ib = (ImageButton) findViewById(R.id.ib_choose_dst_file_path);
    ib.setOnClickListener(this);
  }

  /**
   * Returns early while the readme is showing, so repeated taps do not stack dialogs; nothing is
   * shown once the activity is finishing.
   */
  private void showReadme() {
    if (readmeDialog != null && readmeDialog.isShowing()) {
      return;
    }

    String newLine = System.getProperty("line.separator");

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.string_unzip_readme));
    String message = getString(R.string.string_unzip_user_message2)
        + newLine
        + newLine
        + getString(R.string.string_unzip_user_message3)
        + newLine
        + newLine
        + getString(R.string.string_unzip_user_message4);
    builder.setMessage(message);
    builder.setPositiveButton(getString(R.string.string_ok), null);
    readmeDialog = builder.create();
    if (!isFinishing()) {
      readmeDialog.show();
    }
  }

  /**
   * Sets the in-progress title and starts the bar; both steps skip quietly when their view is
   * gone.
   */
  private void showProgress() {
    setTitleResId(R.string.string_unzip_message);

    if (progressBar != null) {
      progressBar.progressiveStart();
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  private void hideProgress() {
    if (progressBar != null) {
      progressBar.progressiveStop();
      progressBar.setVisibility(View.GONE);
    }
  }

  @TargetApi(Build.VERSION_CODES.O)
  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Create the NotificationChannel
      String channelId = "notification_channel_file_extracting";
      CharSequence name = "FileExtracting";
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
      mChannel.enableVibration(false);
      // Register the channel with the system
      notificationManager.createNotificationChannel(mChannel);
    }
  }

  /**
   * Returns early before the first notification, since the manager is only fetched in
   * showExtractNotification; cancelAll clears every notification this app posted.
   */
  private void cancelNotifications() {
    if (notificationManager == null) {
      return;
    }

    try {
      notificationManager.cancelAll();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a list of file names, one per line, from extractedFiles. With no files it shows the
   * no-ROM message instead. BadTokenException is caught for a window that is already gone.
   */
  private void showResult() {
    String newLine = System.getProperty("line.separator");
    String files = "";
    if (extractedFiles != null) {
      for (File file : extractedFiles) {
        files += file.getName() + newLine;
      }
    }

    String message = "";
    if (files.equals("")) {
      message = getString(R.string.string_unzip_result_no_rom_message);
    }
    else {
      message = getString(R.string.string_unzip_result_ok_message)
          + newLine
          + newLine
          + getString(R.string.string_unzip_result_found_rom_message)
          + newLine
          + files;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.string_unzip_result_title);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.string_ok, null);
    resultDialog = builder.create();
    if (!isFinishing()) {
      try {
        resultDialog.show();
      }
      catch (WindowManager.BadTokenException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Refused while a task runs. Otherwise it opens a chooser starting at the current destination
   * with "/" as the other argument. A picked folder is kept only if a testDirGen folder can be
   * created in it, and that test folder is then deleted.
   */
  private void showPathChooser() {
    if (extracting)  {
      String message = getString(R.string.string_unzip_waiting_message);
      ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    pathChooserDialog = new FileChooserDialog(this, new FileChooserDialog.OnFileChosenListener() {
      @Override
      public void onFileChosen(String filePath) {
        File dirVerify = new File(filePath + "/testDirGen");
        if (dirVerify.mkdirs()) {
          EmulatorUtils.deleteRecursive(dirVerify);
          extractDestDir = filePath;
          // The text is set through the handler made in onCreate, so it runs on the thread that
          // created the activity's views.
          handler.post(new Runnable() {
            @Override
            public void run() {
              EditText editText = (EditText) findViewById(R.id.et_dst_file_path);
              editText.setText(extractDestDir);
            }
          });
        }
        else {
          String message = getString(R.string.unzip_dst_folder_is_not_writable);
          ToastCompat.makeText(FileDecActivity.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }, extractDestDir + "/", "/");
    pathChooserDialog.show();
  }

  /**
   * The used space is taken in bytes before the scaling. Each value is divided by 1024 while it
   * is above 1024, at most three times: 64,000,000,000 bytes becomes 59.6 GB.
   */
  private void updateMemoryUsage() {
    TextView memoryUsage = (TextView) findViewById(R.id.tv_memory_usage);
    DecimalFormat df = new DecimalFormat("0.0");
    float freeSpace = Environment.getExternalStorageDirectory().getFreeSpace();
    float totalSpace = Environment.getExternalStorageDirectory().getTotalSpace();
    float usedSpace = totalSpace - freeSpace;
    // Taken before any scaling and truncated, and 0/0 on a zero total gives NaN, which casts to
    // 0%. Example: 64,000,000,000 used of 128,000,000,000 total gives 50% (59.6GB / 119.2GB).
    int percentage = (int) (usedSpace / totalSpace * 100.0f);
    String totalUnit = "";
    if (totalSpace > 1024.0f) {
      totalSpace /= 1024.0f;
      totalUnit = "KB";
      if (totalSpace > 1024.0f) {
        totalSpace /= 1024.0f;
        totalUnit = "MB";
        if (totalSpace > 1024.0f) {
          totalSpace /= 1024.0f;
          totalUnit = "GB";
        }
      }
    }

    // Used space is scaled apart from the total, so the two may carry different units, e.g.
    // 512.0MB of 119.2GB; below 1024 bytes no unit is shown.
    String usedUnit = "";
    if (usedSpace > 1024.0f) {
      usedSpace /= 1024.0f;
      usedUnit = "KB";
      if (usedSpace > 1024.0f) {
        usedSpace /= 1024.0f;
        usedUnit = "MB";
        if (usedSpace > 1024.0f) {
          usedSpace /= 1024.0f;
          usedUnit = "GB";
        }
      }
    }

    String usageInfo = percentage + "% (" + df.format(usedSpace) + usedUnit + " / " + df.format(totalSpace) + totalUnit + ")";
    memoryUsage.setText(usageInfo);
  }

  /**
   * Reports the failure in the notification, a toast and the title, then clears the flag last so
   * nothing can start until the failure is shown.
   */
  @Override
  public void onError() {
    String notificationText = getString(R.string.string_unzip_error_message);
    File file = new File(filePath);
    notificationText += file.getName();
    showExtractNotification(notificationText);
    hideProgress();
    String message = getString(R.string.string_unzip_error_message);
    ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
    setTitleResId(R.string.string_unzip_error_message);
    extracting = false;
  }

  @Override
  public void onSuccess(String srcFile, boolean bSingle, String outputPath) {
    extractedFiles = new ArrayList<>();
    if (bSingle) {
      if (fileChecker.isRomPath(outputPath, false)) {
        File dstFile = new File(outputPath);
        extractedFiles.add(dstFile);
        storagePathManager.addRom(dstFile);
        newFileAdded = true;
      }
    }
    else {
      File dstDir = new File(outputPath);
      collectRoms(dstDir);
      Iterator<File> it = extractedFiles.iterator();
      while (it.hasNext()) {
        File romFile = it.next();
        storagePathManager.addRom(romFile);
        newFileAdded = true;
      }
    }

    // Refreshed here because the copy changed the free space.
    updateMemoryUsage();
    String notificationText = getString(R.string.string_unzip_result_ok_message);
    File file = new File(filePath);
    notificationText += file.getName();
    showExtractNotification(notificationText);
    hideProgress();
    showResult();
    setTitleResId(R.string.string_unzip_result_ok_message);
    // Cleared after the result is shown, so the chooser, another start and finish stay blocked
    // until then.
    extracting = false;
  }

  /**
   * While a task runs the activity cannot be left this way, and the Up button also goes through
   * here. Otherwise RESULT_OK is returned with the NEW_FILE_ADDED flag.
   */
  @Override
  public void finish() {
    if (extracting) {
      String message = getString(R.string.string_unzip_waiting_message);
      ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    intent.putExtra("NEW_FILE_ADDED", newFileAdded);
    setResult(Activity.RESULT_OK, intent);
    super.finish();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_user_readme:
        showReadme();
        break;
      case R.id.button_user_select:
        startExtraction(filePath);
        break;
      case R.id.ib_choose_dst_file_path:
        showPathChooser();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // adLoaded is reset and an ad is loaded again for the changed configuration.
    super.onConfigurationChanged(newConfig);

    adLoaded = false;
    updateAd();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_file_dec);
    setupToolbar();

    Intent intent = getIntent();
    filePath = intent.getStringExtra("FILE");
    newFileAdded = false;
    // Must follow reading filePath, since the default destination is derived from the source's
    // folder.
    extractDestDir = prepareDestDir(filePath);
    EditText editText = (EditText) findViewById(R.id.et_src_file_path);
    editText.setText(filePath);
    editText = (EditText) findViewById(R.id.et_dst_file_path);
    editText.setText(extractDestDir);

    storagePathManager = new StoragePathManager(this);
    fileChecker = new CoreSettings(this);

    progressBar = (SmoothProgressBar) findViewById(R.id.progress_bar);
    unzipTask = new AsyncFileCopy(this);
    // Reset here for a fresh launch; onRestoreInstanceState runs later and may set it again from
    // saved state.
    extracting = false;
    titleView = (TextView) findViewById(R.id.tv_title);
    handler = new Handler();
    adLoaded = false;

    bindViews();

    updateMemoryUsage();
  }

  /**
   * Dialogs are dismissed so no window outlives the activity, and the static titleView is cleared
   * so it does not keep the destroyed view; any status notification is removed too.
   */
  @Override
  public void onDestroy() {
    cancelNotifications();
    hideProgress();

    if (resultDialog != null && resultDialog.isShowing()) {
      resultDialog.dismiss();
    }
    if (readmeDialog != null && readmeDialog.isShowing()) {
      readmeDialog.dismiss();
    }
    if (pathChooserDialog != null && pathChooserDialog.isShowing()) {
      pathChooserDialog.dismiss();
    }
    if (adView != null) {
      adView.destroy();
    }

    titleView = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onPause() {
    if (adView != null) {
      adView.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState == null) {
      return;
    }

    if (savedInstanceState.containsKey(IN_PROGRESS_KEY)) {
      // onRestoreInstanceState runs after onCreate, so the saved value replaces the reset made
      // there. It holds only while a copy task of this process still runs to clear it; after a
      // process restart none does.
      extracting = savedInstanceState.getBoolean(IN_PROGRESS_KEY) && AsyncFileCopy.isCopying();
    }

    if (savedInstanceState.containsKey(EXTRACT_DEST_DIR_KEY)) {
      extractDestDir = savedInstanceState.getString(EXTRACT_DEST_DIR_KEY);
    }

    // The restored activity has new views, so the progress display is started again when a task is
    // still running.
    if (extracting) {
      showProgress();
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onResume() {
    super.onResume();
    if (adView != null) {
      adView.onResume();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState == null) {
      return;
    }

    // Read back in onRestoreInstanceState under the same keys.
    outState.putBoolean(IN_PROGRESS_KEY, extracting);
    outState.putString(EXTRACT_DEST_DIR_KEY, extractDestDir);
  }

  @Override
  public void onUserLeaveHint() {
    super.onUserLeaveHint();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    // Loads the ad on the first focus gain only; adLoaded stops reloads on later focus changes
    // until a configuration change clears it.
    if (hasFocus && !adLoaded) {
      updateAd();
      adLoaded = true;
    }
  }
}
