/*
 * Reads the channel ID from the installed APK's zip comment, returning defaultChannel when the
 * comment is null or empty, or when the file can't be opened.
 */
package com.torsavo.pass.common;

import android.content.Context;

import java.util.zip.ZipFile;

// 渠道号写在安装包的 zip 注释中
public class MYPacker {

    public static String getChannel(Context context, String defaultChannel) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = apk.getComment();
            return comment == null || comment.isEmpty() ? defaultChannel : comment;
        } catch (Exception e) {
            return defaultChannel;
        }
    }
}
