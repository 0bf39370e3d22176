// Stand-in for the older framework: IMediaContainerService.getFileSystemStats, gone from API 35.
// Partial interface, merged by MergeFramework; a default method, so existing proxies have it.
package com.android.internal.app;

import android.os.RemoteException;
import java.io.File;

public interface IMediaContainerService {
    /** Returns {total bytes, available bytes} of the file system that holds path. */
    default long[] getFileSystemStats(String path) throws RemoteException {
        File file = new File(path);
        return new long[] { file.getTotalSpace(), file.getUsableSpace() };
    }
}
