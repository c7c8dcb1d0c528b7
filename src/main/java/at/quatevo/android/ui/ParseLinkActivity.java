/*
 * Forwards an incoming link's action and data unchanged to a details screen: TvDetailsActivity
 * when TvHelper reports TV UI mode, DetailsActivity otherwise.
 */
package at.quatevo.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.quatevo.android.ui.tv.TvDetailsActivity;
import at.quatevo.android.utils.TvHelper;

public class ParseLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        //This is a TV let's handle the related activity
        if (TvHelper.isTvUiMode(this)) {
            Intent i = new Intent(this, TvDetailsActivity.class);
            i.setAction(action);
            i.setData(data);
            startActivity(i);
        } else {
            Intent i = new Intent(this, DetailsActivity.class);
            i.setAction(action);
            i.setData(data);
            startActivity(i);
        }
        // Closes this activity after starting the target, so Back skips it.
        finish();
    }
}
