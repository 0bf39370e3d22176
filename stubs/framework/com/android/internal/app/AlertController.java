// Stand-in for the older framework: this constructor was public there and is protected in API 35.
// Partial class; MergeFramework takes only the constructor's visibility.
package com.android.internal.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

public class AlertController {
    public AlertController(Context context, DialogInterface di, Window window) {
    }
}
