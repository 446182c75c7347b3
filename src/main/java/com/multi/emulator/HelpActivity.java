/*
 * Shows the page whose URL comes in the "FILE" extra in a WebView with pinch zoom, no on-screen
 * zoom buttons and UTF-8 as the default text encoding. The Up button closes it. onPause and
 * onResume forward to the WebView, and onPause also ends any text-selection mode that is open.
 */
package com.multi.emulator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.MenuItem;
import android.webkit.WebView;

public class HelpActivity extends AppCompatActivity {

  /**
   * Last action mode started, such as text selection, kept so onPause can end it.
   */
  private ActionMode actionMode;
  private WebView webView;

  private void setupToolbar() {
    Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.action_info);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public void onActionModeStarted(ActionMode mode) {
    super.onActionModeStarted(mode);

    actionMode = mode;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);
    setupToolbar();

    webView = (WebView) findViewById(R.id.webview);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setDefaultTextEncodingName("utf-8");
    Intent intent = getIntent();
    String filePath = intent.getStringExtra("FILE");
    webView.loadUrl(filePath);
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

  /**
   * Ends an open action mode so its toolbar does not stay when the activity comes back.
   */
  @Override
  protected void onPause() {
    super.onPause();
    webView.onPause();

    if (actionMode != null) {
      actionMode.finish();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    webView.onResume();
  }
}
