/*
 * Builds view intents for local files, sharing each file through a FileProvider content URI with a
 * MIME type taken from its extension.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

public class FileOpenUtils {

    /**
     * 按文件类型打开文件的 Intent，类型不明时为 null
     */
    public static Intent openFileIntent(File file, Context context) {
        String name = file.getName();
        // The extension is what follows the last dot, lowercased: report.PDF gives pdf, and a name
        // with no dot is used whole.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (type == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(file, context), type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    static Uri getUri(File file, Context context) {
        // The authority must match a FileProvider declared for this package, with a configured
        // path that covers the file.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
