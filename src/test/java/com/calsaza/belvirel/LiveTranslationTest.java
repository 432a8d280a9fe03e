package com.calsaza.belvirel;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LiveTranslationTest {
    @Test
    public void singleLineFrameShowsTranslation() throws Exception {
        MainActivity activity = AppDriver.startMain(0).get();
        AppDriver.deliver(activity, AppDriver.frame(AppDriver.camera(activity), 2));
        assertEquals("Exit", ((TextView) activity.findViewById(R.id.translationText)).getText().toString());
    }
}
