package cc.lorrero.scubalog;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The phone's part for tests: the phone's showDialog creates a managed dialog's content before
 * onPrepareDialog, which Robolectric's showDialog does not; this runs the phone's own showDialog.
 */
@Implements(Activity.class)
public class PhoneActivity extends ShadowActivity {
	@Implementation
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Phone.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface Phone {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
