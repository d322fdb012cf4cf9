package lib.album.core.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the album's screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
