/*
 * Makes the toolbar Up arrow behave exactly like pressing Back, in every subclass.
 */
package online.elsavik;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseStickerActivity extends AppCompatActivity {
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
