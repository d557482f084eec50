/*
 * When AndroidOS.hasNougat() is true, returns a content URI for the file from the provider whose
 * authority is the package name plus ".provider". Otherwise it returns a plain file URI.
 */
package io.edo.utils;

import android.net.Uri;

import androidx.core.content.FileProvider;

import io.edo.edomobile.App;

import java.io.File;

public class EFileProvider extends FileProvider {

    public static Uri fromFile(File file) {
        if(AndroidOS.hasNougat())
            return FileProvider.getUriForFile(App.getInstance(), App.getInstance().getPackageName() + ".provider", file);
        else
            return Uri.fromFile(file);
    }

}
