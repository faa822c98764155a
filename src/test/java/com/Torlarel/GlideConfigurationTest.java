/*
 * Checks that the Glide instance built for the application uses the decode format set by the app's
 * Glide module. It reads Glide's private decodeFormat field by reflection.
 */
package com.Torlarel;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
	@Test
	public void glideStartedOnTheAppTakesTheModulesDecodeFormat() throws Exception
	{
		// Glide finds the module through the manifest meta-data; its own default is PREFER_RGB_565.
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Throws NoSuchFieldException if Glide declares no field by that name.
		Field field = Glide.class.getDeclaredField("decodeFormat");
		field.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
	}
}
