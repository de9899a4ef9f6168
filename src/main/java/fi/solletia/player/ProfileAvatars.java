/*
 * Supplies avatar portraits cropped from a single atlas drawable of five columns by four rows, in
 * IDS order; NAMES gives display names in the same order. All crops are made together on first
 * need and cached per instance.
 */
package fi.solletia.player;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;

final class ProfileAvatars {
    static final String[] IDS = {
        "fox", "bear", "robot", "alien", "cat", "raccoon", "ghost", "astronaut",
        "frog", "owl", "penguin", "corgi", "red_panda", "dragon", "axolotl",
        "polar_bear", "hamster", "sloth", "bat", "sun"
    };
    static final String[] NAMES = {
        "Kettu", "Karhu", "Robotti", "Avaruusolento", "Kissa", "Pesukarhu",
        "Aave", "Astronautti", "Sammakko", "Pöllö", "Pingviini", "Corgi",
        "Kultapanda", "Lohikäärme", "Aksolotli", "Jääkarhu", "Hamsteri",
        "Laiskiainen", "Lepakko", "Aurinko"
    };

    private static final int[] LEFT = {145, 437, 722, 1010, 1296};
    private static final int[] RIGHT = {384, 668, 954, 1239, 1527};
    private static final int[] TOP = {162, 379, 579, 768};
    private static final int[] BOTTOM = {340, 544, 734, 920};

    private final Bitmap[] portraits = new Bitmap[IDS.length];

    Bitmap get(Resources resources, String id) {
        if ("moon".equals(id)) {
            id = "ghost";
        } else if ("mountain".equals(id)) {
            id = "polar_bear";
        }
        // An unknown id gives -1 from indexOf, so it falls back to the first portrait.
        int index = Math.max(0, Arrays.asList(IDS).indexOf(id));
        if (portraits[index] == null) {
            // If the atlas fails to decode, the slot stays null, null is returned, and the next
            // call tries again.
            load(resources);
        }
        return portraits[index];
    }

    private void load(Resources resources) {
        Bitmap atlas = BitmapFactory.decodeResource(resources, R.drawable.profile_avatar_atlas);
        if (atlas == null) {
            return;
        }
        try {
            for (int index = 0; index < IDS.length; index++) {
                // Index 7, astronaut, is row 1 column 2, cropping x 722, y 379, 232 by 165 pixels.
                int row = index / 5;
                int column = index % 5;
                portraits[index] = Bitmap.createBitmap(atlas,
                    LEFT[column],
                    TOP[row],
                    RIGHT[column] - LEFT[column],
                    BOTTOM[row] - TOP[row]);
            }
        } finally {
            atlas.recycle();
        }
    }
}
