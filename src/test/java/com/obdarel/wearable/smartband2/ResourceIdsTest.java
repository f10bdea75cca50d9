/*
 * Checks by reflection that ResourceIds.Attrs agrees with the generated attribute ids. Each int
 * constant indexes the int[] array named by its longest prefix, and the id found there must equal
 * the R.attr or android.R.attr field named by the rest of the constant's name. The app's own ids
 * must then fill one range, and each array must be in ascending order.
 */
package com.obdarel.wearable.smartband2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** ResourceIds.Attrs keeps fixed attribute ids: R.attr, made by aapt from public.xml, must match each one. */
public class ResourceIdsTest {

    @Test
    public void everyAttrsIndexNamesTheAttributeWithThatId() throws Exception {
        // A TreeSet keeps the ids sorted and drops repeats, so its size, first and last describe
        // the range checked at the end.
        java.util.Set<Integer> appIds = new java.util.TreeSet<>();
        for (Field f : ResourceIds.Attrs.class.getFields()) {
            if (f.getType() != int.class) {
                continue;
            }
            String name = f.getName();
            int[] array = null;
            String attr = null;
            // The longest array name that prefixes the constant owns it (FontFamilyFont before FontFamily).
            for (Field a : ResourceIds.Attrs.class.getFields()) {
                // name.length() - attr.length() is the length of the current owner's prefix with
                // its underscore. For FontFamilyFont_x, FontFamily gives 11 and FontFamilyFont
                // gives 15, so the longer one takes over.
                if (a.getType() == int[].class && name.startsWith(a.getName() + "_")
                        && (attr == null || a.getName().length() + 1 > name.length() - attr.length())) {
                    array = (int[]) a.get(null);
                    attr = name.substring(a.getName().length() + 1);
                }
            }
            int id = array[f.getInt(null)];
            if (attr.startsWith("android_")) {
                // "android_" has 8 characters, so substring(8) is the framework attribute's field
                // name.
                assertEquals(name, android.R.attr.class.getField(attr.substring(8)).getInt(null), id);
            } else {
                assertEquals(name, R.attr.class.getField(attr).getInt(null), id);
            }
            if (!attr.startsWith("android_")) {
                appIds.add(id);
            }
        }
        // Every id from 0x7f010001 to 0x7f01003a is named by some index.
        assertEquals(58, appIds.size());
        // 0x7f01003a - 0x7f010001 + 1 is 58, so 58 distinct ids with these two ends leave no gap.
        assertEquals(0x7f010001, (int) ((java.util.TreeSet<Integer>) appIds).first());
        assertEquals(0x7f01003a, (int) ((java.util.TreeSet<Integer>) appIds).last());
    }

    @Test
    public void everyArrayIsSorted() throws Exception {
        for (Field a : ResourceIds.Attrs.class.getFields()) {
            if (a.getType() == int[].class) {
                int[] ids = (int[]) a.get(null);
                for (int i = 1; i < ids.length; i++) {
                    // Strict order also fails on an id repeated within one array.
                    assertTrue(a.getName(), ids[i - 1] < ids[i]);
                }
            }
        }
    }
}
