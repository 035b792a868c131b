package com.lannofen.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Presets kept on the phone as &lt;name&gt;.clx files in the folder DebugActivity makes and scans.
 * A file holds a flag, "##", then the frames as hex text.
 */
public class SaveData {

    private static File folder() {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/CLX_FS/MDA410");
    }

    public static boolean saveToPhone(String name, String data) {
        File folder = folder();
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, name + ".clx"))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * "FLAG" is the text before the first "##" and "mydata" the text after it. A file without
     * "##" is all flag and no data. Null when the file can't be read.
     */
    public static Map<String, String> getFile(String fileName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(new File(folder(), fileName))) {
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        int split = text.indexOf("##");
        Map<String, String> map = new HashMap<>();
        map.put("FLAG", split < 0 ? text : text.substring(0, split));
        map.put("mydata", split < 0 ? "" : text.substring(split + 2));
        return map;
    }
}
