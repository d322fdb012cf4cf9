/*
 * Lists root paths of removable storage volumes. It first derives roots from the app's external
 * files directories, skipping primary storage and keeping removable (or, before Lollipop, mounted)
 * ones. If that finds nothing, it parses mount output for vold block devices. The candidates are
 * then filtered by a naming rule chosen by API level and returned as an array.
 */
package com.jaldetor.silentCamera.ads;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.core.os.EnvironmentCompat;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageHelper {


    /** Returns paths to removable card storages, if exists. */
    public static String[] getExternalStoragePaths(Context context) {
        List<String> out = new ArrayList<>();

        // 내장 저장소 루트 경로를 저장해두고 이것과 비교

        // API 19에서도 동작하는 방법
        File[] files = context.getExternalFilesDirs(null);
        // Lowercased, and each candidate is lowercased too, so the prefix test ignores case.
        String internalRoot = Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase();

        for (File file : files) {
            if (file != null) {
                // Keeps the part before "/Android", e.g.
                // "/storage/1A2B-3C4D/Android/data/pkg/files" gives "/storage/1A2B-3C4D".
                String path = file.getPath().split("/Android")[0];
                if (path.toLowerCase().startsWith(internalRoot)) continue; // 내장 저장소 제외
                // Lollipop and later ask whether the volume is removable; older versions accept
                // any volume in the mounted state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    Environment.isExternalStorageRemovable(file)
                    : Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file))) {
                    out.add(path);
                }
            }
        }

        // This fallback runs only when no removable volume was found. A shell runs the pipeline, and
        // each output line's third space-separated field is taken as a mount point.
        if (out.isEmpty()) {


            StringBuilder output = new StringBuilder();
            try {
                Process process = new ProcessBuilder()
                    .command("sh", "-c", "mount | grep /dev/block/vold")
                    .redirectErrorStream(true)
                    .start();
                // Waits for the shell to exit before reading, so the whole output is collected in
                // one pass afterwards.
                process.waitFor();
                InputStream is = process.getInputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    output.append(new String(buffer, 0, read));
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!output.toString().trim().isEmpty()) {
                String devicePoints[] = output.toString().split("\n");
                for (String voldPoint : devicePoints) {
                    // For a line such as "/dev/block/vold/179:1 on /mnt/media_rw/1234-5678 type
                    // vfat", fields[2] is "/mnt/media_rw/1234-5678".
                    String[] fields = voldPoint.split(" ");
                    if (fields.length > 2) out.add(fields[2]);
                }
            }
        }
        // On M and later, only paths ending in a volume id like "1a2b-3c4d" are kept; older
        // versions keep paths containing "ext" or "sdcard".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < out.size(); i++) {
                String voldPath = out.get(i);
                // After a removal, i-- makes the loop recheck the element that shifted into slot
                // i.
                if (!voldPath.toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}"))
                    out.remove(i--);
            }
        } else {
            for (int i = 0; i < out.size(); i++) {
                String voldPath = out.get(i);
                if (!voldPath.toLowerCase().contains("ext") && !voldPath.toLowerCase()
                    .contains("sdcard")) out.remove(i--);
            }
        }
        // Returns an empty array, not null, when nothing matched.
        String[] storageDirectories = new String[out.size()];
        for (int i = 0; i < out.size(); i++)
            storageDirectories[i] = out.get(i);
        return storageDirectories;
    }
}
