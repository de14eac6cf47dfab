/*
 * Declares an Android service whose onBind always throws UnsupportedOperationException, so no
 * client can bind to it.
 */
package lordelin.android.freeapp.morsetranslator.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MorseService extends Service {
    public MorseService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
