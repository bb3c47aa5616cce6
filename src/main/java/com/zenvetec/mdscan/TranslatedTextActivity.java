/*
 * Displays plain text passed in the launching intent, optionally followed by a message and a link,
 * and offers copy, share and export of that text. The copy, share and export actions use only the
 * TEXT extra, and the message and link are appended for display alone. Export writes the text to a
 * temporary .txt named after the Document title and hands it to ShareHelper. A successful
 * text-write result goes to TextActions with the same text.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

public class TranslatedTextActivity extends BaseScanActivity {

    // text + link to display
    private String text;
    /**
     * Optional extras from the intent; neither is shown unless message is present.
     */
    private String message;
    private String link;

    private void copyToClipboard() {
        TextActions.copyToClipboard(this, text);
    }

    private void shareText() {
        FileUtils.shareLink(this, Document.getInstance().getSafeTitle(), text);
    }

    private void exportAsTextFile() {

        String tempFileName;
        // The temporary file is named from the Document's safe title, and the shared copy is
        // offered as that title plus ".txt".
        tempFileName = Utils.tmpTxtFile(this, Document.getInstance().getSafeTitle());
        Utils.writeStringToFile(text, tempFileName);
        ShareHelper te = new ShareHelper();
        te.shareFile(this,
                tempFileName, "text/plain",
                getString(2131886754),
                Document.getInstance().getSafeTitle() + ".txt");
    }

    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getHelpTopic() {
        return null;
    }

    @Override
    protected Intent getBackIntent() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return 2131623985;
    }

    @Override
    public int getMenuLayout() {
        return 2131623986;
    }

    @Override
    public int getToolbarMenuLayout() {
        return 2131623984;
    }

    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // Returns false even for handled items, so onOptionsItemSelected still passes them on to
        // super.
        switch (itemId) {
            case R.id.action_copy:
                copyToClipboard();
                break;
            case R.id.action_share2:
                shareText();
                break;
            case R.id.action_share:
                exportAsTextFile();
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful text-save result goes to TextActions, together with the plain text.
        // Every other result is passed to super.
        if (requestCode == AppConfig.requestCodeTextWrite
                && resultCode == Activity.RESULT_OK) {
            TextActions.writeTextToUri(this, requestCode, resultCode, data, text);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // text is kept in a field because copy, share, export and the text-write result all use it
        // after onCreate.
        text = intent.getStringExtra("TEXT");

        setContentView(2131492927);

        TextView textView = findViewById(R.id.mytxt);

        String all_text = text;

        message = getIntent().getStringExtra("MESSAGE");
        link = getIntent().getStringExtra("LINK");

        // Message and link follow a blank line; a link without a message is not shown. Example:
        // text "Hola", message "See", link "x" gives "Hola\n\nSee x".
        if (message != null) {
            all_text += "\n\n" + message;
            if (link != null) {
                all_text += " " + link;
            }
        }

        textView.setText(all_text);

        // Web URLs become clickable only when both message and link were supplied.
        if (message != null && link != null) {
            Linkify.addLinks(textView, Linkify.WEB_URLS);
        }

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayOptions(30);
            ab.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenus(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onMenuItemSelected(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void prepareMenu(Menu menu) {
    }
}
