package config;

import com.blankj.utilcode.util.Utils;

import java.io.File;

/** The route data files ("site" and "geo") in the app's files folder. */
public class RouteFiles {
    /** The folder where the route data files are saved, made when missing. */
    public String getSaveDir() {
        File dir = new File(Utils.getApp().getFilesDir(), "route");
        dir.mkdirs();
        return dir.getPath();
    }

    /** The path of the type's file, or null while none is saved. */
    public String getCurrentFile(String type) {
        File file = new File(getSaveDir(), type + ".dat");
        return file.exists() ? file.getPath() : null;
    }
}
