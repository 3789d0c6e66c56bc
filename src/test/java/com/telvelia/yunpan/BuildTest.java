/*
 * Checks under Robolectric that the application runs with the package name com.telvelia.yunpan,
 * and that the generated R id for app_name equals the id the resources resolve for that name in
 * that package.
 */
package com.telvelia.yunpan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's R and the aapt resource package reach Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void appResourcesLoad() {
        assertEquals("com.telvelia.yunpan", RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(R.string.app_name, RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("app_name", "string", "com.telvelia.yunpan"));
    }
}
