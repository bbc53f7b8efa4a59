package info.cyleto.spotlog;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host behaviour: on the platform getDataDirectory() + "/data/info.cyleto.spotlog" is the app's
 * data folder (where SpotLog.db lives); Robolectric keeps that folder elsewhere and answers "/data".
 * This gives back the platform's layout: a folder whose data/<package> links to the app's data.
 */
@Implements(Environment.class)
public class ShadowDataDirectory extends ShadowEnvironment {

	@Implementation
	protected static File getDataDirectory() {
		File fApp = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
		File fRoot = new File(fApp.getParentFile(), "platform-data");
		File fLink = new File(fRoot, "data/" + RuntimeEnvironment.getApplication().getPackageName());
		try {
			if (!Files.exists(fLink.toPath(), LinkOption.NOFOLLOW_LINKS)) {
				fLink.getParentFile().mkdirs();
				Files.createSymbolicLink(fLink.toPath(), fApp.toPath());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return fRoot;
	}
}
