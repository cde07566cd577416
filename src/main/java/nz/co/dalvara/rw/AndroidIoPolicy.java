/*
 * Holds a native I/O policy handle made from the activity's AssetManager. It is exposed through
 * getNativePolicy and freed in finalize, which then zeroes the handle.
 */
package nz.co.dalvara.rw;

import android.app.Activity;
import android.content.res.AssetManager;

public class AndroidIoPolicy {
	private long nativePolicy;
	
	// Creation/destruction
	private native long create(AssetManager assetManager);
	private native void destroy(long policy);

	AndroidIoPolicy(Activity activity) {
		nativePolicy = create(activity.getAssets());
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			destroy(nativePolicy);
		} finally {
			nativePolicy = 0;
			super.finalize();
		}
	}
	
	// Queries
	public final long getNativePolicy() {
		return nativePolicy;
	}
}
