/*
 * Checks that DexLoader copies a dex asset into the given folder and hands back a class loader for
 * it, and that an asset that is not there yields null and leaves no file behind.
 */
package com.fenberix.im.sdk.lib.dexloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DexLoaderTest {

	@Test
	public void extractsTheDexFromAssetsOnceAndGivesALoaderForIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String dir = context.getFilesDir() + "/plugins";
		// The folder is the same for both calls, so the absent file here shows that a failed
		// lookup writes nothing.
		assertNull(DexLoader.getClassLoader(context, "missing.dex", dir));
		assertFalse(new File(dir, "missing.dex").exists());

		assertNotNull(DexLoader.getClassLoader(context, "dexloader_test.dex", dir));
		File dex = new File(dir, "dexloader_test.dex");
		assertEquals(context.getAssets().open("dexloader_test.dex").available(), dex.length());

		// Overwrites the extracted file with one byte, so the length of 1 after prepareDex shows
		// that a file already in place is not copied again.
		FileOutputStream out = new FileOutputStream(dex);
		out.write('x');
		out.close();
		DexLoader.prepareDex(context, "dexloader_test.dex", dir);
		assertEquals(1, dex.length());
	}
}
