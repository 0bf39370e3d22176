// Host stand-in, registered for all tests (robolectric.properties): the framework's
// AudioManager.setParameters takes "key=value" pairs with or without a closing ';' (the audio HAL
// splits on ';'), but Robolectric's ShadowAudioManager refuses a string that does not end with one.
// Here a missing ';' is added and the pairs are kept as ShadowAudioManager keeps them.
package com.velrolia.midtest.host;

import android.media.AudioManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowAudioParameters extends ShadowAudioManager {
    @Override
    @Implementation
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
