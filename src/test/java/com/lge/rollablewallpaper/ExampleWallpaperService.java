/*
 * Test wallpaper on the MediaPlayer base. It opens the same raw clip four times, for the normal,
 * wide, collapse-transition and full slots, and records each array so tests can tell which slot a
 * player holds. dopReverse lets a test switch on the reverse-video option.
 */
package com.lge.rollablewallpaper;

import android.content.res.AssetFileDescriptor;

import com.lge.seamlesswallpaper.rollable.dream1.R;

import java.util.ArrayList;
import java.util.List;

/** A wallpaper app on the MediaPlayer base, as the README's example, that remembers its assets. */
public class ExampleWallpaperService extends AbstractRollableWallpaperService {
    /**
     * One entry per getAssetFiles call, kept in call order.
     */
    final List<AssetFileDescriptor[]> opened = new ArrayList<>();
    boolean dopReverse;

    @Override
    public String getTag() {
        return "ExampleWallpaper";
    }

    @Override
    protected AssetFileDescriptor[] getAssetFiles() {
        // normal, wide, collapse transition, full
        AssetFileDescriptor[] files = new AssetFileDescriptor[4];
        for (int i = 0; i < files.length; i++) {
            files[i] = getResources().openRawResourceFd(R.raw.all);
        }
        opened.add(files);
        return files;
    }

    @Override
    public int[] getColorData() {
        return new int[]{getColor(R.color.gradationColor_1), getColor(R.color.gradationColor_2)};
    }

    @Override
    public int getTimeToEnterHome() {
        // Together with the 3950 ms pause below, this gives the positions the tests assert, such
        // as 4000 for the parked home frame.
        return 4000;
    }

    @Override
    public int getTimeToPauseBeforeUnlock() {
        return 3950;
    }

    @Override
    public boolean useDopReverseVideo() {
        return dopReverse;
    }
}
