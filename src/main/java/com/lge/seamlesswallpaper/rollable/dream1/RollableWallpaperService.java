/*
 * Configures the inherited GL wallpaper service for one variant. It returns a tag and name, two
 * resource colors, raw shader and asset ids, an ascending list of seek times and four pause times.
 */
package com.lge.seamlesswallpaper.rollable.dream1;

import com.lge.rollablewallpaper.AbstractRollableGLWallpaperService;

public class RollableWallpaperService  extends AbstractRollableGLWallpaperService {

    @Override
    public String getTag() {
        // The tag is the simple class name plus a variant suffix, giving
        // RollableWallpaperService/dream1.
        return RollableWallpaperService.class.getSimpleName() + "/dream1";
    }

    @Override
    public int[] getColorData() {
        return new int[]{
                getBaseContext().getResources().getColor(R.color.gradationColor_1),
                getBaseContext().getResources().getColor(R.color.gradationColor_2)
        };
    }

    @Override
    protected int[] getShaderIndexes() {
        // Listed as two vertex/fragment pairs, each vertex id directly before its fragment id.
        return new int[]{
                R.raw.vertex_20,
                R.raw.fragment_20,
                R.raw.vertex_30,
                R.raw.fragment_30
        };
    }

    @Override
    protected int[] getSeekTimeValues() {
        return  new int[]{
                0,
                4000,
                6000,
                12000,
                14000
        };
    }

    @Override
    protected int[] getAssetFilesIds() {
        return new int[]{
                R.raw.all
        };
    }

    @Override
    public String getName() {
        return "com.lge.seamlesswallpaper.rollable.dream1";
    }

    @Override
    public int getTimeToPauseBeforeUnlock() {
        // Each pause value is 50 below a round figure, and the first two sit 50 below the seek
        // values 4000 and 6000.
        return 3950;
    }

    @Override
    public int getTimeToPauseBeforeUnlockExpand() {
        return 5950;
    }

    @Override
    public int getTimeToPauseAfterExpand() {
        return 7950;
    }

    @Override
    public int getTimeToPauseAfterShrink() {
        return 9950;
    }
}
