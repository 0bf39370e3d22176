// Host stand-in for the device's media container service (com.android.defcontainer), which the
// SD card check binds; only getFileSystemStats (IMediaContainerService's stand-in default) is used.
package com.velrolia.midtest.host;

import android.content.pm.PackageInfoLite;
import android.content.res.ObbInfo;
import com.android.internal.app.IMediaContainerService;
import com.android.internal.os.IParcelFileDescriptorFactory;

public class MediaContainerService extends IMediaContainerService.Stub {
    @Override
    public int copyPackage(String packagePath, IParcelFileDescriptorFactory target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PackageInfoLite getMinimalPackageInfo(String packagePath, int flags, String abiOverride) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ObbInfo getObbInfo(String filename) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long calculateInstalledSize(String packagePath, String abiOverride) {
        throw new UnsupportedOperationException();
    }
}
