/*
 * Full-screen activity that shows a single bitmap, taken from the launching Intent's
 * cc.lorrero.scubalog.image_bitmap extra, in an ImageView.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

public class SCUBALogCertCard extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is set before setContentView() so the layout inflates with the global theme.
    setTheme( SCUBALogGlobals.globalTheme);

    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
			  WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.certification_card_display);

    ImageView image = (ImageView)findViewById(R.id.certification_card_image);
    Intent i = getIntent();
    // SCUBALogCertDisplay puts the clicked card image under this key.
    Bitmap b = i.getParcelableExtra("cc.lorrero.scubalog.image_bitmap");
    image.setImageBitmap(b);
  }
}
